/*
 * Extends the cropper library's view to keep the bitmap it shows and to move the library's crop
 * edges onto a window saved in image pixels. Both setImageBitmap and every layout call
 * startAtSavedWindow. That method maps image pixels to view coordinates through the centred image
 * rect, and only acts when CutAndShareActivity.isCrop is set and a saved list exists. The crop can
 * be read back in image pixels as a map, or written to a JPEG file.
 */
package com.example.win.koo.weight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.edmodo.cropper.util.ImageViewUtil;
import com.example.win.koo.ui.CutAndShareActivity;
import com.example.win.koo.util.SDCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Crop view for a rendered page. The crop window is reported in the image's own pixels, and it
 * starts at the saved window in CropOverlayView.list when CutAndShareActivity has loaded one.
 */
public class CropImageView extends com.edmodo.cropper.CropImageView {

    private Bitmap bitmap;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Kept for startAtSavedWindow, which needs the bitmap's pixel size.
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
        // Called after super so the saved window is applied last.
        startAtSavedWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every measure and size change puts the library's default window back, so the saved one
        // is set again after each layout.
        startAtSavedWindow();
    }

    /**
     * Moves the crop window edges (view coordinates) onto the saved window, which is in image
     * pixels, using the same centre-inside image rect the library measures with.
     */
    private void startAtSavedWindow() {
        List<Float> list = CropOverlayView.list;
        // Without the flag, a saved list, a bitmap or a laid-out width there is nothing to map, so
        // the library's window stays.
        if (!CutAndShareActivity.isCrop || list == null || bitmap == null || getWidth() == 0) {
            return;
        }
        Rect rect = ImageViewUtil.getBitmapRectCenterInside(bitmap, this);
        // For example, a 1000-pixel-wide bitmap shown 500 pixels wide gives scaleX 0.5, so a saved
        // left of 200 becomes rect.left + 100.
        float scaleX = rect.width() / (float) bitmap.getWidth();
        float scaleY = rect.height() / (float) bitmap.getHeight();
        // Edge holds the library's static edge coordinates, which are shared by every crop view.
        Edge.LEFT.setCoordinate(rect.left + list.get(0) * scaleX);
        Edge.TOP.setCoordinate(rect.top + list.get(1) * scaleY);
        Edge.RIGHT.setCoordinate(rect.left + list.get(2) * scaleX);
        Edge.BOTTOM.setCoordinate(rect.top + list.get(3) * scaleY);
        // Redraws the overlay so the moved edges show at once.
        findViewById(com.edmodo.cropper.R.id.CropOverlayView).invalidate();
    }

    /**
     * The crop window in the image's pixels: actualCropX1/Y1 top-left, actualCropX2/Y2
     * bottom-right.
     */
    public Map<String, Float> getCroppedImageRect() {
        RectF rect = getActualCropRect();
        Map<String, Float> map = new HashMap<String, Float>();
        map.put("actualCropX1", rect.left);
        map.put("actualCropY1", rect.top);
        map.put("actualCropX2", rect.right);
        map.put("actualCropY2", rect.bottom);
        return map;
    }

    /**
     * Writes the cropped image as <SD card>/indaa/Tmp/png/<page>.jpg and returns that path.
     */
    public String getCroppedImagePath(Context context, int page) {
        File dir = new File(SDCard.getInstance(context).path() + "/indaa/Tmp/png/");
        dir.mkdirs();
        // One file per page number, so cropping the same page again overwrites it.
        String path = dir.getAbsolutePath() + "/" + page + ".jpg";
        Bitmap cropped = getCroppedImage();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The path is returned in every case, after the stream is closed.
        return path;
    }
}
