/*
 * Drives the PDF reader's crop and share flow end to end under Robolectric, on a four-page book.
 * Each test installs the book, optionally seeds a saved BookStatus crop, opens ReadBookActivity
 * and taps a button on its option panel. It then waits for the exported page image and the
 * CutAndShareActivity launch, drives that activity, and hands its result back to the reader. Crops
 * are checked by reading each page's crop box through reflection and comparing it with the page
 * area under the crop window, scaled from the exported PNG. Persistence is checked by pressing
 * back on the reader, which writes the BookStatus row, and then reopening the book.
 */
package com.example.win.koo.crop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.example.win.koo.R;
import com.example.win.koo.TestBooks;
import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.BookStatus;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.ui.CutAndShareActivity;
import com.example.win.koo.ui.ReadBookActivity;
import com.example.win.koo.util.SDCard;
import com.example.win.koo.util.StrUtils;
import com.example.win.koo.weight.CropImageView;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Crop and share from the reader's option panel, on PDFs of 612 x 792 point pages. */
@RunWith(RobolectricTestRunner.class)
public class CropAndShareTest {

    /**
     * Lower-left x, y then upper-right x, y in PDF points: the crop box of a page with no crop,
     * whose width and height also drive the scaling in underWindow.
     */
    private static final double[] PAGE = {0, 0, 612, 792};
    /** A saved crop: the page rect, then the window in the page image's pixels. */
    private static final String SAVED = "100.0,150.0,500.0,700.0,30.0,40.0,280.0,370.0";
    /**
     * Same layout as SAVED with different numbers, so even-page crops can be told apart from
     * odd-page crops.
     */
    private static final String SAVED2 = "50.0,60.0,550.0,750.0,10.0,20.0,300.0,400.0";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads the same store the reader writes, so tests can inspect what was saved after back().
     */
    private final BookDBManager db = new BookDBManager(context);
    private Book book;

    /**
     * A cropType of 0 writes no BookStatus row, so the reader starts with no saved crop; any other
     * value seeds a row with that style and the three crop strings.
     */
    private void install(long id, int style, int cropType, String all, String single, String dbl) throws Exception {
        // The book field is what open() passes to the reader, so install must run before open.
        book = TestBooks.install(context, id, TestBooks.pdf("one", "two", "three", "four"), 4);
        if (cropType != 0) {
            BookStatus status = new BookStatus();
            status.setBook_id(id);
            status.setBook_color("#FFFFFF");
            status.setBook_mode(2);
            status.setBook_style(style);
            status.setPhone_text_size(17);
            status.setBook_crop_type(cropType);
            status.setBook_crop_all(all);
            status.setBook_crop_single(single);
            status.setBook_crop_double(dbl);
            db.insertBookStatus(status);
        }
    }

    private ReadBookActivity open() {
        Intent intent = new Intent(context, ReadBookActivity.class).putExtra(".par", book);
        ReadBookActivity reader = Robolectric.buildActivity(ReadBookActivity.class, intent).setup().get();
        // Idling runs the work the reader posts during setup, so pages and any saved crop are in
        // place before the first assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    /** Opens the option panel, taps the button and waits for the exported page's screen. */
    private static Intent tap(ReadBookActivity reader, int button) throws InterruptedException {
        reader.findViewById(R.id.btn_option).performClick();
        reader.findViewById(button).performClick();
        // Polls up to 1000 times at 5 ms, about five seconds, sleeping as well as idling so work
        // done off the main thread can finish and post the launch back.
        for (int i = 0; i < 1000 && shadowOf(reader).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Taking the started intent, rather than peeking, removes it from the queue so the next
        // tap waits for a fresh launch.
        return shadowOf(reader).getNextStartedActivityForResult().intent;
    }

    private static CutAndShareActivity follow(Intent started) {
        return Robolectric.buildActivity(CutAndShareActivity.class, started).setup().get();
    }

    private static void click(CutAndShareActivity cut, int id) {
        cut.findViewById(id).performClick();
    }

    private static void handBack(ReadBookActivity reader, Intent started, CutAndShareActivity cut) {
        // The result is only delivered after CutAndShareActivity has called finish, which every
        // button path here must do.
        assertTrue(cut.isFinishing());
        // Feeds the result to the reader as onActivityResult would; the idle after it lets the
        // reader apply or restore the crop before the test reads crop boxes.
        shadowOf(reader).receiveResult(started, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(ReadBookActivity reader) {
        // The tests use this as the moment the reader writes its BookStatus row.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The crop window in the page image's pixels: x1, y1, x2, y2. */
    private static double[] window(CutAndShareActivity cut) {
        Map<String, Float> map = ((CropImageView) cut.findViewById(R.id.CropImageView)).getCroppedImageRect();
        // The values are in the exported page image's pixels, not in view pixels, which is what
        // underWindow and the saved strings expect.
        return new double[]{map.get("actualCropX1"), map.get("actualCropY1"), map.get("actualCropX2"), map.get("actualCropY2")};
    }

    /** Drags the window's top-left corner by dx, dy as a finger would. */
    private static void drag(CutAndShareActivity cut, float dx, float dy) {
        View overlay = cut.findViewById(com.edmodo.cropper.R.id.CropOverlayView);
        // Pressing exactly on the current top-left corner makes the gesture move that corner
        // rather than the whole window.
        float x = Edge.LEFT.getCoordinate(), y = Edge.TOP.getCoordinate();
        long t = SystemClock.uptimeMillis();
        // Down, move and up 50 ms apart; dx and dy are view pixels, so the window's change in
        // image pixels differs and the tests read the window back instead of computing it.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The page area under a window on the exported page image: x1, y1, x2, y2 in points. */
    private double[] underWindow(double[] w, int page) throws Exception {
        BufferedImage png = ImageIO.read(new File(SDCard.getInstance(context).path() + "/indaa/Tmp/png/" + page));
        // Pixels per point, from the image width over the 612-point page width; this holds only
        // when the exported image shows the whole uncropped page.
        double scale = png.getWidth() / PAGE[2];
        // Image y grows downward and PDF y upward, so y is flipped. With a 1224-pixel-wide image
        // the scale is 2, and window 60, 80, 560, 740 gives 30, 792 - 370 = 422, 280, 792 - 40 =
        // 752.
        return new double[]{w[0] / scale, PAGE[3] - w[3] / scale, w[2] / scale, PAGE[3] - w[1] / scale};
    }

    /** The crop box of a page of the open book (the document is private to the reader). */
    private static double[] crop(ReadBookActivity reader, int page) throws Exception {
        // Reaches the reader's private doc field and each Page's private page field, which holds a
        // PDFBox PDPage; renaming either field makes these tests throw NoSuchFieldException.
        Field doc = ReadBookActivity.class.getDeclaredField("doc");
        doc.setAccessible(true);
        Field pdPage = Page.class.getDeclaredField("page");
        pdPage.setAccessible(true);
        PDRectangle box = ((PDPage) pdPage.get(((PDFDoc) doc.get(reader)).getPage(page))).getCropBox();
        return new double[]{box.getLowerLeftX(), box.getLowerLeftY(), box.getUpperRightX(), box.getUpperRightY()};
    }

    private static void assertCrop(double[] expected, ReadBookActivity reader, int... pages) throws Exception {
        for (int n : pages) {
            // A tolerance of 0.01 points allows for float storage of the crop box.
            assertArrayEquals("page " + n, expected, crop(reader, n), 0.01);
        }
    }

    private static double[] numbers(String crop, int from) {
        // Splits a comma-separated crop string into doubles. From 0 yields the page rect; from 4
        // yields the window, so numbers(SAVED, 4) gives 30, 40, 280, 370.
        List<Double> list = StrUtils.getRectIndexList(crop);
        return new double[]{list.get(from), list.get(from + 1), list.get(from + 2), list.get(from + 3)};
    }

    @Test
    public void confirmedCropGoesOnEveryPageIsSavedAndStartsTheNextWindow() throws Exception {
        install(51, 1, 0, null, null, null);
        ReadBookActivity reader = open();
        Intent started = tap(reader, R.id.btn_cut_white_edge);
        // Pages are counted from 1 in the launch extra.
        assertEquals(1, started.getIntExtra("currentPage", 0));
        // The page image is written before the crop screen starts, since CutAndShareActivity and
        // underWindow both read it.
        assertTrue(new File(SDCard.getInstance(context).path() + "/indaa/Tmp/png/1").isFile());
        CutAndShareActivity cut = follow(started);
        assertEquals("1", ((TextView) cut.findViewById(R.id.txt_select_page)).getText().toString());
        // The review button stays hidden while the book has no saved crop; it shows once one
        // exists.
        assertEquals(View.GONE, cut.findViewById(R.id.btn_review).getVisibility());
        drag(cut, 20, 30);
        double[] window = window(cut);
        double[] under = underWindow(window, 1);
        click(cut, R.id.btn_sure);
        handBack(reader, started, cut);
        double[] rect = crop(reader, 1);
        // A tolerance of 1 point absorbs pixel rounding between the window and the stored crop
        // box.
        assertArrayEquals(under, rect, 1);
        // With no odd or even choice made, the confirmed crop goes on every page.
        assertCrop(rect, reader, 1, 2, 3, 4);

        back(reader);
        BookStatus saved = db.queryBookStatusByBookId(51);
        assertEquals(ReadBookActivity.BOOK_CROP_ALL, saved.getBook_crop_type());
        // The saved all-pages string holds the page rect first and the image-pixel window after
        // it.
        assertArrayEquals(rect, numbers(saved.getBook_crop_all(), 0), 0.01);
        assertArrayEquals(window, numbers(saved.getBook_crop_all(), 4), 0.01);

        reader = open();
        assertCrop(rect, reader, 1, 2, 3, 4);
        cut = follow(tap(reader, R.id.btn_cut_white_edge));
        assertEquals(View.VISIBLE, cut.findViewById(R.id.btn_review).getVisibility());
        // On reopening, the crop window starts where the saved window left it, within half a
        // pixel.
        assertArrayEquals(window, window(cut), 0.5);
    }

    @Test
    public void oddAndEvenPagesKeepTheirOwnCropAndStartingWindow() throws Exception {
        install(52, 1, 0, null, null, null);
        ReadBookActivity reader = open();
        Intent started = tap(reader, R.id.btn_cut_white_edge);
        CutAndShareActivity cut = follow(started);
        double[] fresh = window(cut);
        // On an odd page this label reads as the odd-page choice; clicking it switches the crop to
        // odd pages before the drag.
        TextView some = (TextView) cut.findViewById(R.id.txt_some_page);
        assertEquals("奇数页", some.getText().toString());
        some.performClick();
        drag(cut, 20, 30);
        double[] oddWindow = window(cut);
        double[] underOdd = underWindow(oddWindow, 1);
        click(cut, R.id.btn_sure);
        handBack(reader, started, cut);
        double[] odd = crop(reader, 1);
        assertArrayEquals(underOdd, odd, 1);
        // Only odd pages take the crop; even pages keep the full page box.
        assertCrop(odd, reader, 1, 3);
        assertCrop(PAGE, reader, 2, 4);

        // Moves the reader to page 2, so the next export and label are for an even page.
        reader.findViewById(R.id.imgbtn_next_page).performClick();
        started = tap(reader, R.id.btn_cut_white_edge);
        cut = follow(started);
        some = (TextView) cut.findViewById(R.id.txt_some_page);
        assertEquals("偶数页", some.getText().toString());
        // No even crop is saved yet, so the even page starts from the odd pages' window.
        assertArrayEquals(oddWindow, window(cut), 0.5);
        some.performClick();
        drag(cut, 30, -20);
        double[] evenWindow = window(cut);
        double[] underEven = underWindow(evenWindow, 2);
        click(cut, R.id.btn_sure);
        handBack(reader, started, cut);
        double[] even = crop(reader, 2);
        assertArrayEquals(underEven, even, 1);
        assertCrop(odd, reader, 1, 3);
        assertCrop(even, reader, 2, 4);

        back(reader);
        BookStatus saved = db.queryBookStatusByBookId(52);
        // With both odd and even crops confirmed, the type becomes double; the single string holds
        // the odd crop and the double string holds the even one.
        assertEquals(ReadBookActivity.BOOK_CROP_DOUBLE, saved.getBook_crop_type());
        assertArrayEquals(odd, numbers(saved.getBook_crop_single(), 0), 0.01);
        assertArrayEquals(even, numbers(saved.getBook_crop_double(), 0), 0.01);
        reader = open(); // on page 2, where it was left
        assertCrop(odd, reader, 1, 3);
        assertCrop(even, reader, 2, 4);
        started = tap(reader, R.id.btn_cut_white_edge);
        assertEquals(2, started.getIntExtra("currentPage", 0));
        cut = follow(started);
        assertArrayEquals(evenWindow, window(cut), 0.5);
        // Confirming with the window unchanged must not alter the saved even crop.
        click(cut, R.id.btn_sure);
        handBack(reader, started, cut);

        // Another book with no saved crop starts from the library's own window.
        install(53, 1, 0, null, null, null);
        // A fresh window with no saved crop must match the first untouched window of the earlier
        // book.
        cut = follow(tap(open(), R.id.btn_cut_white_edge));
        assertArrayEquals(fresh, window(cut), 0.5);
    }

    @Test
    public void cancelOrBackPutsTheSavedCropBackAndReviewRemovesAll() throws Exception {
        // The type is single while both odd and even strings are seeded, and on open both are
        // applied to their pages.
        install(54, 1, ReadBookActivity.BOOK_CROP_SINGLE, null, SAVED, SAVED2);
        ReadBookActivity reader = open();
        double[] rect = numbers(SAVED, 0);
        assertCrop(rect, reader, 1, 3);
        assertCrop(numbers(SAVED2, 0), reader, 2, 4);
        Intent started = tap(reader, R.id.btn_cut_white_edge);
        // Tapping crop clears page 1's crop before export, so the exported image shows the whole
        // page.
        assertCrop(PAGE, reader, 1);
        CutAndShareActivity cut = follow(started);
        // The starting window comes from the window part of the saved string.
        assertArrayEquals(numbers(SAVED, 4), window(cut), 0.5);
        // Cancel puts the saved crop back on the page it was cleared from.
        click(cut, R.id.btn_cancel);
        handBack(reader, started, cut);
        assertCrop(rect, reader, 1);

        started = tap(reader, R.id.btn_cut_white_edge);
        cut = follow(started);
        // The back key in the crop screen behaves like cancel.
        cut.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        handBack(reader, started, cut);
        assertCrop(rect, reader, 1);

        started = tap(reader, R.id.btn_cut_white_edge);
        cut = follow(started);
        // Review removes the crop from every page, and after back the saved type is no crop, so a
        // reopened book shows full pages.
        click(cut, R.id.btn_review);
        handBack(reader, started, cut);
        assertCrop(PAGE, reader, 1, 2, 3, 4);
        back(reader);
        assertEquals(ReadBookActivity.BOOK_CROP_NO, db.queryBookStatusByBookId(54).getBook_crop_type());
        assertCrop(PAGE, open(), 1, 2, 3, 4);
    }

    @Test
    public void shareWritesTheCroppedJpegAndOpensTheChooser() throws Exception {
        install(55, 1, ReadBookActivity.BOOK_CROP_ALL, SAVED, null, null);
        ReadBookActivity reader = open();
        // Unlike crop, share exports the page with its crop still applied.
        Intent started = tap(reader, R.id.btn_share_img);
        // The page keeps its crop: the exported image has the crop's shape (400 x 550 points).
        BufferedImage png = ImageIO.read(new File(SDCard.getInstance(context).path() + "/indaa/Tmp/png/1"));
        assertEquals(400.0 / 550, png.getWidth() / (double) png.getHeight(), 0.01);
        CutAndShareActivity cut = follow(started);
        assertEquals(View.VISIBLE, cut.findViewById(R.id.layout_share_img).getVisibility());
        double[] window = window(cut);
        click(cut, R.id.btn_share);
        // The chooser is started plainly, not for a result.
        Intent chooser = shadowOf(cut).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享Book 55第1页到...", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        BufferedImage jpeg = ImageIO.read(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        // The JPEG's size matches the window's size in image pixels, within 1, so the cut is taken
        // at the exported image's resolution without scaling.
        assertEquals(Math.round(window[2] - window[0]), jpeg.getWidth(), 1);
        assertEquals(Math.round(window[3] - window[1]), jpeg.getHeight(), 1);

        click(cut, R.id.btn_exit_share);
        // Leaving share finishes the crop screen with result code 1007, which handBack then
        // delivers to the reader.
        assertEquals(1007, shadowOf(cut).getResultCode());
        handBack(reader, started, cut);
        // After the result the reader's view reports presentation mode 1, and the page's saved
        // crop is still on it.
        assertEquals(1, ((PDFViewCtrl) reader.findViewById(R.id.pdfviewctrl)).getPagePresentationMode());
        assertCrop(numbers(SAVED, 0), reader, 1);
    }

    @Test
    public void reflowedStyleCropAndShareDoNothing() throws Exception {
        // The book gets style 2, and both buttons are tapped in a single option-panel visit.
        install(56, 2, ReadBookActivity.BOOK_CROP_NO, null, null, null);
        ReadBookActivity reader = open();
        reader.findViewById(R.id.btn_option).performClick();
        reader.findViewById(R.id.btn_cut_white_edge).performClick();
        reader.findViewById(R.id.btn_share_img).performClick();
        // A single idle suffices because nothing is expected to be scheduled: no dialog, no launch
        // and no exported image.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(reader).getNextStartedActivityForResult());
        assertFalse(new File(SDCard.getInstance(context).path() + "/indaa/Tmp/png/1").exists());
    }
}
