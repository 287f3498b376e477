/*
 * Shows the cached PNG of one page in a CropImageView and runs in crop mode or share mode
 * depending on ReadBookActivity.isShare. Crop mode preloads any saved crop from
 * ReadBookActivity.bookStatus through getCropRect. It lets the user apply the crop to all pages or
 * only to pages of the shown parity, and returns the four crop coordinates with that choice. Share
 * mode takes the cropped image path from the view and sends it through an ACTION_SEND chooser.
 */
package com.example.win.koo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.win.koo.R;
import com.example.win.koo.util.Config;
import com.example.win.koo.util.SDCard;
import com.example.win.koo.util.StrUtils;
import com.example.win.koo.weight.CropImageView;
import com.example.win.koo.weight.CropOverlayView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Crop or share screen for one rendered page, with the mode chosen by ReadBookActivity.isShare.
 * Outcomes go back as result codes: RESULT_CODE_FOR_SURE crop confirmed, RESULT_CODE_FOR_REVIEW
 * review, RESULT_CODE_FOR_EXIT_CUT cancel or back, RESULT_CODE_FOR_EXIT_SHARE share closed.
 */
public class CutAndShareActivity extends Activity implements
        View.OnClickListener {

    private TextView txtSelectPage;             //截图的页码
    private TextView txtAllPage;                //全部页
    private TextView txtSomePage;               //部分页
    private Button btnSure;                  //确认
    private Button btnCancel;                //取消
    /**
     * Toggled by the two page-scope text views and returned as "isallpage"; false means the odd or
     * even option was chosen.
     */
    private boolean isAllPage = true;           //是否全部截图
    /**
     * These static flags outlive the activity. isCrop tells whether a saved crop was loaded for
     * the page shown.
     */
    public static boolean isCrop = false;
    /**
     * initCutView sets it from the page number, true for even pages and false for odd ones, and
     * getCropRect reads it.
     */
    public static boolean isDouble = false; // 设置是否是双页
    private CropImageView cropImageView;    //截图控件
    private String bookName;
    private Bitmap bitmap;
    private int currentPage;
    private Button btnShare;
    private String imgPath;
    private Button btnReview;
    private Button btnExitShare;
    private RelativeLayout layout_share_img;

    /**
     * Directory of rendered page images, each named by its bare page number, so page 12 is read
     * from png/12.
     */
    String pngCacheDir = SDCard.getInstance(this).path() + "/indaa/Tmp/png/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_cutandshare);

        initView();
    }

    private void initView() {

        bookName = this.getIntent().getStringExtra("bookName");
        // A missing "currentPage" extra gives -1, which becomes the file name "-1".
        currentPage = this.getIntent().getIntExtra("currentPage", -1);

        String fileName = pngCacheDir + currentPage;
        // decodeFile returns null when the file is missing or unreadable, and that null is handed
        // to the view unchanged.
        bitmap = BitmapFactory.decodeFile(fileName);

        // Both branches assign cropImageView, which the call after this if-else needs.
        if (!ReadBookActivity.isShare) {
            initCutView();
        } else {
            initShareView();
        }
        cropImageView.setImageBitmap(bitmap);
    }

    private void initCutView() {
        txtSelectPage = (TextView) this.findViewById(R.id.txt_select_page);
        txtAllPage = (TextView) this.findViewById(R.id.txt_all_page);
        txtSomePage = (TextView) this.findViewById(R.id.txt_some_page);
        cropImageView = (CropImageView) this
                .findViewById(R.id.CropImageView);
        btnSure = (Button) this.findViewById(R.id.btn_sure);
        btnCancel = (Button) this.findViewById(R.id.btn_cancel);
        btnReview = (Button) this.findViewById(R.id.btn_review);
        // The review button appears only when the book's crop type is not BOOK_CROP_NO.
        if (ReadBookActivity.bookStatus.getBook_crop_type() == ReadBookActivity.BOOK_CROP_NO) {
            btnReview.setVisibility(View.GONE);
        } else {
            btnReview.setVisibility(View.VISIBLE);
        }
        txtSelectPage.setText(currentPage + "");
        // Page 7 gives 1 and page 8 gives 0. A negative odd number such as -1 gives -1, which
        // matches neither branch and leaves the static isDouble as it was.
        if (currentPage % 2 == 1) {
            txtSomePage.setText("奇数页");
            isDouble = false;
        } else if (currentPage % 2 == 0) {
            txtSomePage.setText("偶数页");
            isDouble = true;
        }
        // Must run after isDouble is set. Its return value is ignored; the effect comes through
        // CropOverlayView.list and isCrop.
        getCropRect();
        btnSure.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnReview.setOnClickListener(this);
        txtAllPage.setOnClickListener(this);
        txtSomePage.setOnClickListener(this);

    }

    /**
     * Share mode binds only the share buttons and the crop view, so the crop-mode controls get no
     * click listeners.
     */
    private void initShareView() {
        btnShare = (Button) this.findViewById(R.id.btn_share);
        btnExitShare = (Button) this.findViewById(R.id.btn_exit_share);
        cropImageView = (CropImageView) this
                .findViewById(R.id.CropImageView);
        layout_share_img = (RelativeLayout) this.findViewById(R.id.layout_share_img);
        layout_share_img.setVisibility(View.VISIBLE);

        btnShare.setOnClickListener(this);
        btnExitShare.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_sure:
                // The four values are unboxed into primitives, so each key must be present in the
                // returned map.
                Map<String, Float> map = cropImageView.getCroppedImageRect();

                float left = map.get("actualCropX1");
                float top = map.get("actualCropY1");
                float right = map.get("actualCropX2");
                float bottom = map.get("actualCropY2");

                Intent intent = new Intent();
                intent.putExtra("actualCropX1", left);
                intent.putExtra("actualCropY1", top);
                intent.putExtra("actualCropX2", right);
                intent.putExtra("actualCropY2", bottom);
                // Together with the coordinates, this tells the caller whether the crop covers
                // every page or only pages of this parity.
                intent.putExtra("isallpage", isAllPage);

                this.setResult(Config.RESULT_CODE_FOR_SURE, intent);
                this.finish();
                break;

            case R.id.btn_cancel:
                exitCut();
                break;
            case R.id.btn_review:
                Intent reviewIntent = new Intent();
                this.setResult(Config.RESULT_CODE_FOR_REVIEW, reviewIntent);
                this.finish();
                break;
            case R.id.txt_all_page:

                isAllPage = true;

                // Highlights the chosen option and resets the other, so the two text views always
                // show which value isAllPage holds.
                txtAllPage.setBackgroundColor(getResources().getColor(
                        R.color.content_selected_color));
                txtSomePage
                        .setBackgroundColor(getResources().getColor(
                                R.color.charater_color));
                break;
            case R.id.txt_some_page:

                isAllPage = false;

                txtAllPage.setBackgroundColor(getResources().getColor(
                        R.color.charater_color));
                txtSomePage
                        .setBackgroundColor(getResources().getColor(
                                R.color.content_selected_color));
                break;
            case R.id.btn_share:
                // Stores the path returned by the view, which shareImage then wraps in a file Uri.
                imgPath = cropImageView.getCroppedImagePath(this, currentPage);
                shareImage();
                break;
            case R.id.btn_exit_share:
                Intent cancelIntent = new Intent();
                this.setResult(Config.RESULT_CODE_FOR_EXIT_SHARE, cancelIntent);
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends either mode through exitCut, so in share mode it returns
        // RESULT_CODE_FOR_EXIT_CUT and not RESULT_CODE_FOR_EXIT_SHARE.
        boolean isDown = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            exitCut();
            isDown = true;
        }
        return isDown;
    }

    private void exitCut() {
        Intent intent = new Intent();
        this.setResult(Config.RESULT_CODE_FOR_EXIT_CUT, intent);
        this.finish();
    }

    /**
     * Sends the image at imgPath as image/jpeg through a chooser whose title holds the book name
     * and the page number.
     */
    public void shareImage() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
        shareIntent.setType("image/jpeg");
        this.startActivity(Intent.createChooser(shareIntent, "分享" + bookName + "第" + currentPage + "页到..."));
    }

    /**
     * Loads a saved crop into CropOverlayView.list. BOOK_CROP_ALL uses one crop for every page. Otherwise
     * a page prefers the crop saved for its parity and falls back to the other one. Entries from
     * index 4 on are copied, and the first four are skipped. Returns null when no saved crop
     * applies, leaving CropOverlayView.list unchanged and isCrop false.
     */
    private List<Double> getCropRect() {

        List<Double> list = null;
        // Reset first, so a true value left over from an earlier page in this static field does
        // not survive.
        isCrop = false;

        // The all-pages crop is parsed without the emptiness check that the parity branches apply.
        if (ReadBookActivity.bookStatus.getBook_crop_type() == ReadBookActivity.BOOK_CROP_ALL) {
            list = StrUtils.getRectIndexList(ReadBookActivity.bookStatus
                    .getBook_crop_all());

            CropOverlayView.list = new ArrayList<Float>();
            // A list of 8 values gives CropOverlayView.list the 4 values at indices 4 to 7; a list
            // of 4 or fewer leaves it empty.
            for (int i = 4; i < list.size(); i++) {
                // Each Double is converted through its string form, which rounds it to float
                // precision.
                CropOverlayView.list.add(Float.valueOf(list.get(i).toString()));
            }
            isCrop = true;
        } else {
            // Even pages try the double-page crop first, then the single-page one; odd pages, in
            // the else branch, try them in the reverse order.
            if (isDouble) {
                if (!StrUtils.isStringEmpty(ReadBookActivity.bookStatus
                        .getBook_crop_double())) {
                    list = StrUtils.getRectIndexList(ReadBookActivity.bookStatus
                            .getBook_crop_double());

                    CropOverlayView.list = new ArrayList<Float>();
                    for (int i = 4; i < list.size(); i++) {
                        CropOverlayView.list.add(Float.valueOf(list.get(i)
                                .toString()));
                    }
                    isCrop = true;
                } else {
                    if (!StrUtils.isStringEmpty(ReadBookActivity.bookStatus
                            .getBook_crop_single())) {
                        list = StrUtils.getRectIndexList(ReadBookActivity.bookStatus
                                .getBook_crop_single());
                        CropOverlayView.list = new ArrayList<Float>();
                        for (int i = 4; i < list.size(); i++) {
                            CropOverlayView.list.add(Float.valueOf(list.get(i)
                                    .toString()));
                        }
                        isCrop = true;
                    }
                }
            } else {
                if (!StrUtils.isStringEmpty(ReadBookActivity.bookStatus
                        .getBook_crop_single())) {
                    list = StrUtils.getRectIndexList(ReadBookActivity.bookStatus
                            .getBook_crop_single());
                    CropOverlayView.list = new ArrayList<Float>();
                    for (int i = 4; i < list.size(); i++) {
                        CropOverlayView.list.add(Float.valueOf(list.get(i)
                                .toString()));
                    }
                    isCrop = true;
                } else {
                    if (!StrUtils.isStringEmpty(ReadBookActivity.bookStatus
                            .getBook_crop_double())) {
                        list = StrUtils.getRectIndexList(ReadBookActivity.bookStatus
                                .getBook_crop_double());
                        CropOverlayView.list = new ArrayList<Float>();
                        for (int i = 4; i < list.size(); i++) {
                            CropOverlayView.list.add(Float.valueOf(list.get(i)
                                    .toString()));
                        }
                        isCrop = true;
                    }
                }
            }
        }
        // Returns the whole parsed list, including the first four entries that were not copied.
        return list;

    }
}
