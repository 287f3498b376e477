/*
 * Drives the PDF reader activity end to end under Robolectric. Each test installs a small book
 * through TestBooks, opens it through the entry activity's intent, clicks views by id, runs the
 * main looper and checks the page, the latest toast, view visibility and the static bookStatus.
 * Every view helper reads from the field a, so open or an explicit build must run first. Work that
 * runs in the background, such as search and reflow, is waited on with await. Some checks read
 * private fields by reflection, and the persistence tests read rows back through BookDBManager.
 */
package com.example.win.koo.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.win.koo.BaseApplication;
import com.example.win.koo.Launcher;
import com.example.win.koo.R;
import com.example.win.koo.TestBooks;
import com.example.win.koo.adapter.ViewpageAdapter;
import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.BookStatus;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.ui.ReadBookActivity;
import com.example.win.koo.util.UIHelper;
import com.example.win.koo.weight.ReaderPDFViewCtrl;
import com.ixleria.android.kooreader.view.YueDuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import pdftron.PDF.PDFViewCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadBookActivityTest {

    /**
     * Application context used both to install books and to build intents; installed rows are what
     * saved reads back later in the same test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Activity under test; each open replaces it, and every view helper reads from whichever
     * activity was opened last.
     */
    private ReadBookActivity a;

    /** Five pages; page 1 comes before the first chapter. */
    private Book install(long id) throws Exception {
        // Page 2 holds apple, three newlines and paragraph, which the reflow and search tests
        // depend on. Page 4 holds two apple hits on separate lines, and page 1 has none.
        byte[] pdf = TestBooks.pdf("Title page", "apple\n\n\nparagraph", "Section text",
                "apple pie and a long line of words before the end\ngreen apple", "Three apple");
        // Chapter rows are {page, level, title} after a page count of 5: Chapter One on 2, Section
        // 1.1 at level 1 on 3, Chapter Two on 4 and Chapter Three on 5.
        return TestBooks.install(context, id, pdf, 5, new Object[]{2, 0, "Chapter One"},
                new Object[]{3, 1, "Section 1.1"}, new Object[]{4, 0, "Chapter Two"}, new Object[]{5, 0, "Chapter Three"});
    }

    /** Opens the book as the shelf does, through the reading entry. */
    private void open(Book book) throws Exception {
        // The book travels under the ".par" extra, and the result is cast because following the
        // entry intent must land in ReadBookActivity.
        a = (ReadBookActivity) Launcher.follow(new Intent(context, YueDuActivity.class).putExtra(".par", book));
        // Runs the work posted during creation so the document is laid out and the start page set
        // before any assertion reads it.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls the condition, running the main looper and sleeping 5 ms between tries, for at
        // most 1000 tries.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            idle();
            Thread.sleep(5);
        }
        // The final check turns a timeout into a test failure instead of a silent pass.
        assertTrue(done.call());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The unchecked cast lets callers assign to any View subtype; a wrong type fails with
        // ClassCastException where the result is assigned.
        return (T) a.findViewById(id);
    }

    private void click(int... ids) {
        for (int id : ids) {
            // Ids are clicked in the given order, with the looper run after each one so posted
            // work from one button settles before the next press.
            a.findViewById(id).performClick();
            idle();
        }
    }

    private boolean shown(int id) {
        // isShown is false when any ancestor is hidden, so a VISIBLE view inside a closed panel
        // counts as not shown.
        return a.findViewById(id).isShown();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int page() {
        // Pages are 1-based here, as every assertion compares against 1 to 5.
        return ((ReaderPDFViewCtrl) view(R.id.pdfviewctrl)).getCurrentPage();
    }

    private static String toast() {
        // Returns only the newest toast, so each toast assertion must directly follow the click
        // that raises it.
        return ShadowToast.getTextOfLatestToast();
    }

    private float sp(int size) {
        // Converts sp to pixels with scaledDensity to match TextView.getTextSize, which returns
        // pixels; for example, sp(24) is 24 times scaledDensity.
        return size * a.getResources().getDisplayMetrics().scaledDensity;
    }

    private float textSize() {
        // Reads the size from the adapter's TextView, so it only works after reflow has given the
        // pager an adapter.
        return ((ViewpageAdapter) ((ViewPager) view(R.id.view_pager)).getAdapter()).getTextView().getTextSize();
    }

    private void reflow() throws Exception {
        // Reflow is toggled by the read-style button in the option panel, and the pager adapter
        // appears later, hence the wait.
        click(R.id.btn_option, R.id.btn_read_style);
        await(() -> ((ViewPager) view(R.id.view_pager)).getAdapter() != null);
    }

    private void tap(View view) {
        // A down and an up at the same point (10, 100), 10 ms apart, form a tap rather than a drag
        // or a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 100, 0));
        idle();
    }

    @Test
    public void opensOnSavedPageWithDefaultsAndTapTogglesBars() throws Exception {
        Book book = install(1);
        // The saved page is set before opening, so the reader must start on page 3 and not on page
        // 1.
        book.setLast_page_number(3);
        open(book);

        assertEquals(3, page());
        assertEquals("3 / 5", text(R.id.txtPageinfo));
        assertFalse(shown(R.id.layout_loading_view));
        assertEquals("#FFFFFF", ReadBookActivity.bookStatus.getBook_color());
        // Mode 1 is the mode the page button restores; the scroll button switches to 2, as the
        // options test shows.
        assertEquals(1, ((ReaderPDFViewCtrl) view(R.id.pdfviewctrl)).getPagePresentationMode());
        assertEquals(View.VISIBLE, view(R.id.btn_scroll).getVisibility());
        assertFalse(shown(R.id.layout_title));
        // Each tap on the PDF view flips the title bar and the tool bar together.
        tap(view(R.id.pdfviewctrl));
        assertTrue(shown(R.id.layout_title) && shown(R.id.layout_tools));
        tap(view(R.id.pdfviewctrl));
        assertFalse(shown(R.id.layout_title) || shown(R.id.layout_tools));

        // a cached file that does not open closes the reader with a toast
        a = Robolectric.buildActivity(ReadBookActivity.class, new Intent().putExtra(".par",
                TestBooks.install(context, 14, new byte[]{1}, 1))).setup().destroy().get();
        // A one-byte file cannot open as a PDF. isFinishing still reports the finish request after
        // destroy, and the toast stays readable afterwards.
        assertTrue(a.isFinishing());
        assertEquals("书籍打开失败", toast());
    }

    @Test
    public void pageAndChapterButtonsAndSeekBar() throws Exception {
        open(install(2));

        // On page 1 the previous-page button does not move the page and only raises a toast.
        click(R.id.imgbtn_pre_page);
        assertEquals("已到达第一页", toast());
        click(R.id.imgbtn_next_page);
        assertEquals(2, page());
        assertEquals("2 / 5", text(R.id.txtPageinfo));
        click(R.id.btn_progress);
        SeekBar bar = view(R.id.sbReadLocation);
        // The listener is taken from the shadow so the test can wrap the change in start and stop
        // tracking calls, as a real drag does.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // While tracking, progress 5 shows the location bubble titled with page 5's chapter; the
        // page itself is checked only after the stop call.
        bar.setProgress(5);
        assertTrue(shown(R.id.layout_locationinfo));
        assertEquals("Chapter Three", text(R.id.txt_book_title));
        listener.onStopTrackingTouch(bar);
        idle();
        assertEquals(5, page());
        click(R.id.imgbtn_next_page);
        assertEquals("已到达最后一页", toast());
        // On the last chapter the next-chapter button raises a toast and the reader stays on page
        // 5.
        click(R.id.btn_next_chapter);
        assertEquals("已到达最后一章", toast());
        assertEquals(5, page());
        // From page 5, previous chapter goes to Chapter Two on page 4. Two more steps go to 3
        // (Section 1.1, level 1) and then 2, so sub-entries count as chapter stops.
        click(R.id.btn_pre_chapter);
        assertEquals(4, page());
        click(R.id.btn_pre_chapter, R.id.btn_pre_chapter);
        assertEquals(2, page());
        // Page 1 lies before Chapter One, so from page 2 there is no earlier chapter and the page
        // stays 2.
        click(R.id.btn_pre_chapter);
        assertEquals("已到达第一章", toast());
        assertEquals(2, page());
    }

    @Test
    public void contentsPanelIndentsHighlightsCurrentAndJumps() throws Exception {
        Book book = install(3);
        book.setLast_page_number(5);
        open(book);

        click(R.id.btn_contents);
        // Advances the clock one second so the panel's slide-in ends with x at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, view(R.id.layout_contents).getX(), 0);
        ListView list = view(R.id.listview_contents);
        // Row i must be indented 15 dp times its level. Only row 3, Chapter Three, on whose page 5
        // the book opened, uses the selected colour.
        int[] levels = {0, 1, 0, 0};
        for (int i = 0; i < 4; i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_book_contents);
            assertEquals(UIHelper.dip2px(a, 15) * levels[i], ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).leftMargin);
            int colour = i == 3 ? R.color.content_selected_color : R.color.contents_text;
            assertEquals(a.getResources().getColor(colour), row.getCurrentTextColor());
        }
        // Row 1 is Section 1.1, so the jump lands on page 3 and the contents panel closes.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals(3, page());
        assertFalse(a.isContentViewShowing());
    }

    @Test
    public void searchListsHitsInOrderAndJumpsBetweenThem() throws Exception {
        open(install(4));
        // The search box is inside a popup window, so its views are found through the latest
        // popup's content view, not through the activity.
        click(R.id.img_search);
        View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TextView record = (TextView) window.findViewById(R.id.txt_search_recond);
        EditText edit = (EditText) window.findViewById(R.id.edit_contents_search);

        // A blank query is answered at once with a prompt.
        search(edit, " ");
        assertEquals("请输入搜索内容", record.getText().toString());
        search(edit, "pear");
        // No page contains pear, so the scan ends with the not-found message; await covers the
        // time the scan takes.
        await(() -> record.getText().toString().startsWith("对不起"));
        // apple appears on pages 2, 4 (apple pie, green apple) and 5, giving four hits in page
        // order.
        search(edit, "apple");
        await(() -> record.getText().toString().startsWith("找到"));
        assertEquals("找到4个结果", record.getText().toString());
        ListView list = (ListView) window.findViewById(R.id.search_listview);
        String[] pages = {"第2页", "第4页", "第4页", "第5页"};
        // The page-2 snippet must read "apple paragraph", so the newlines between the words become
        // a single space; each snippet's first ForegroundColorSpan must cover exactly apple.
        String[] around = {"apple paragraph", "apple pie", "green apple", "Three apple"};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(pages[i], ((TextView) row.findViewById(R.id.txt_search_result_page)).getText().toString());
            Spanned hit = (Spanned) ((TextView) row.findViewById(R.id.txt_search_result)).getText();
            assertTrue(hit.toString(), hit.toString().contains(around[i]));
            ForegroundColorSpan span = hit.getSpans(0, hit.length(), ForegroundColorSpan.class)[0];
            assertEquals("apple", hit.subSequence(hit.getSpanStart(span), hit.getSpanEnd(span)).toString());
        }

        // Item 1 is the apple pie hit, so the reader moves to page 4, shows the result bar and
        // highlights the hit.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(4, page());
        assertTrue(shown(R.id.layout_select_result) && highlighted());
        // after a relayout, paging away and back paints the hit once, not twice
        int painted = painted();
        view(R.id.pdfviewctrl).requestLayout();
        idle();
        click(R.id.imgbtn_next_page, R.id.imgbtn_pre_page);
        assertEquals(painted, painted());
        // From hit 1, two next steps reach Three apple on page 5 by way of green apple; a third
        // step only raises a toast.
        click(R.id.imgbtn_next, R.id.imgbtn_next);
        assertEquals(5, page());
        click(R.id.imgbtn_next);
        assertEquals("当前是最后一条记录", toast());
        // From hit 3, three previous steps reach hit 0 on page 2, and the fourth only raises a
        // toast while the highlight stays.
        click(R.id.imgbtn_pre, R.id.imgbtn_pre, R.id.imgbtn_pre, R.id.imgbtn_pre);
        assertEquals(2, page());
        assertEquals("当前是第一条记录", toast());
        assertTrue(highlighted());
        // Cancel hides the result bar, drops the highlight and empties the query box.
        click(R.id.imgbtn_cancel);
        assertFalse(shown(R.id.layout_select_result) || highlighted());
        assertEquals("", edit.getText().toString());

        // a search cleared while it waits for the document stops without scanning
        ReentrantLock lock = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "doc"), "docLock");
        lock.lock();
        search(edit, "apple");
        await(lock::hasQueuedThreads);
        // Clearing the query while the task waits must end the task with an empty result list once
        // the lock is released.
        window.findViewById(R.id.remove_text).performClick();
        lock.unlock();
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(a, "searchTextTask");
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The points of the painted highlight. */
    private int painted() throws Exception {
        // Path.approximate returns three floats per point, so the length grows with the path's
        // points; it serves only for comparing before and after.
        return ((Path) ReflectionHelpers.getField(view(R.id.pdfviewctrl), "mSelPath")).approximate(1).length;
    }

    private static void search(EditText edit, String query) {
        edit.setText(query);
        // The query is sent by an Enter key-down after the text is set, which is what starts the
        // search in these tests.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** Whether the view holds a highlight made from a selection on its page. */
    private boolean highlighted() throws Exception {
        // sel is private in ReaderPDFViewCtrl, so it is read by reflection; a null selection or
        // one with no quads counts as not highlighted.
        Field sel = ReaderPDFViewCtrl.class.getDeclaredField("sel");
        sel.setAccessible(true);
        PDFViewCtrl.Selection selection = (PDFViewCtrl.Selection) sel.get(view(R.id.pdfviewctrl));
        return selection != null && selection.getQuads().length > 0;
    }

    @Test
    public void phoneOptionsColourBrightnessModeAndReflowedStyle() throws Exception {
        Book book = install(5);
        // Opening on page 2 puts the reflowed pager on item 1; the pager item is the page minus
        // one.
        book.setLast_page_number(2);
        open(book);
        ReaderPDFViewCtrl pdf = view(R.id.pdfviewctrl);

        click(R.id.btn_option);
        assertTrue(shown(R.id.layout_option));
        assertFalse(shown(R.id.layout_tools));
        SeekBar light = view(R.id.sb_light);
        // Progress 51 gives a window brightness of 0.2, which is 51 / 255.
        shadowOf(light).getOnSeekBarChangeListener().onProgressChanged(light, 51, true);
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001);
        // A colour choice is written into bookStatus and closes the option panel.
        click(R.id.btn_color3);
        assertEquals("#6A7E7F", ReadBookActivity.bookStatus.getBook_color());
        assertFalse(shown(R.id.layout_option));
        // Scroll switches to presentation mode 2 and reveals the page button, which switches back
        // to mode 1.
        click(R.id.btn_scroll);
        assertEquals(2, pdf.getPagePresentationMode());
        assertEquals(View.VISIBLE, view(R.id.btn_page).getVisibility());
        click(R.id.btn_page);
        assertEquals(1, pdf.getPagePresentationMode());

        reflow();
        ViewPager pager = view(R.id.view_pager);
        await(() -> pager.getCurrentItem() == 1);
        assertEquals(View.GONE, pdf.getVisibility());
        assertEquals(0xFF6A7E7F, ((ColorDrawable) pager.getBackground()).getColor());
        String text = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Item 1 is laid out one pager width from the left edge, so the child whose left
            // equals the width holds the current page's text.
            if (pager.getChildAt(i).getLeft() == pager.getWidth()) {
                text = ((TextView) pager.getChildAt(i).findViewById(R.id.txt_book_currpage_content)).getText().toString();
            }
        }
        // Page 2 reflowed: the three newlines collapse to one paragraph break, the new paragraph
        // starts with two U+3000 full-width spaces, and a newline ends the page.
        assertEquals("apple\n\n\u3000\u3000paragraph\n", text);
        // Toggling the read style again hides the pager and returns to the PDF view on the same
        // page.
        click(R.id.btn_read_style);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        assertEquals(2, page());
    }

    @Test
    public void textSizeStepsWithinPhoneLimitsOnlyWhenReflowed() throws Exception {
        open(install(6));
        View larger = view(R.id.layout_txt_largen);
        View smaller = view(R.id.layout_txt_lessen);
        click(R.id.btn_option);
        // Before reflow both size buttons are disabled. performClick still fires the listener on a
        // disabled view, and the stored phone size becomes 17.
        assertFalse(larger.isEnabled() || smaller.isEnabled());
        click(R.id.layout_txt_largen);
        assertEquals(17, ReadBookActivity.bookStatus.getPhone_text_size());

        reflow();
        click(R.id.btn_option);
        assertTrue(larger.isEnabled() && smaller.isEnabled());
        // Ten steps up stop at the phone maximum of 24 sp; largen is then disabled and its icon
        // tinted by a colour filter.
        for (int i = 0; i < 10; i++) {
            click(R.id.layout_txt_largen);
        }
        assertEquals(sp(24), textSize(), 0.01);
        assertFalse(larger.isEnabled());
        assertTrue(((ImageView) view(R.id.img_largen)).getColorFilter() != null);
        // One step down from the maximum enables largen again.
        click(R.id.layout_txt_lessen);
        assertTrue(larger.isEnabled());
        // Twenty steps down stop at 10 sp; the stored size is 10, and lessen is disabled and
        // tinted.
        for (int i = 0; i < 20; i++) {
            click(R.id.layout_txt_lessen);
        }
        assertEquals(sp(10), textSize(), 0.01);
        assertEquals(10, ReadBookActivity.bookStatus.getPhone_text_size());
        assertFalse(smaller.isEnabled());
        assertTrue(((ImageView) view(R.id.img_lessen)).getColorFilter() != null);
    }

    /**
     * With the large qualifier the options open in a popup window, and the text size limits run
     * from 18 to 32.
     */
    @Test
    @Config(qualifiers = "large")
    public void padOptionWindowAndItsTextSizeLimits() throws Exception {
        open(install(7));
        click(R.id.btn_option);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        View panel = window.getContentView();
        // Clicks go through the popup's content view; a colour choice closes the window and stores
        // the colour.
        panel.findViewById(R.id.btn_color6).performClick();
        assertFalse(window.isShowing());
        assertEquals("#55AAFF", ReadBookActivity.bookStatus.getBook_color());

        click(R.id.btn_option);
        panel.findViewById(R.id.btn_read_style).performClick();
        await(() -> ((ViewPager) view(R.id.view_pager)).getAdapter() != null);
        // Reflowed text starts at 20 sp on this screen size.
        assertEquals(sp(20), textSize(), 0.01);
        // Fifteen steps up stop at the pad maximum of 32, and largen is disabled.
        for (int i = 0; i < 15; i++) {
            panel.findViewById(R.id.layout_txt_largen).performClick();
        }
        assertEquals(32, ReadBookActivity.bookStatus.getPad_text_size());
        assertFalse(panel.findViewById(R.id.layout_txt_largen).isEnabled());
        // Fifteen steps down stop at 18 sp, which disables lessen and enables largen again.
        for (int i = 0; i < 15; i++) {
            panel.findViewById(R.id.layout_txt_lessen).performClick();
        }
        idle();
        assertEquals(sp(18), textSize(), 0.01);
        assertFalse(panel.findViewById(R.id.layout_txt_lessen).isEnabled());
        assertTrue(panel.findViewById(R.id.layout_txt_largen).isEnabled());
    }

    @Test
    public void backSavesPlaceAndSettingsAndTellsTheShelf() throws Exception {
        List<Object> told = new ArrayList<>();
        // The callback records the first argument fired on ReadGoBack, which must be the book id.
        BaseApplication.getInstance().getKvo().register("ReadGoBack", args -> told.add(args[0]));
        open(install(8));
        // Moves to page 2, then picks colour 2 and scroll mode from the options.
        click(R.id.imgbtn_next_page, R.id.btn_option, R.id.btn_color2, R.id.btn_scroll);

        click(R.id.btn_go_bookself);
        assertTrue(a.isFinishing());
        // Exactly one notification must arrive, carrying the id as a Long.
        assertEquals(Collections.singletonList((Object) 8L), told);
        BookStatus status = new BookDBManager(context).queryBookStatusByBookId(8);
        // The status row holds the session's settings: the chosen colour, style 1 since reflow was
        // never used, mode 1 and phone size 17.
        assertEquals("#DCD2BE", status.getBook_color());
        assertEquals(1, status.getBook_mode());
        assertEquals(1, status.getBook_style());
        assertEquals(17, status.getPhone_text_size());
        assertEquals(2, saved(8).getLast_page_number());
        // The last-read time is a 14-digit number, the same width as the stamps the shelf tests
        // insert.
        assertEquals(14, String.valueOf(saved(8).getLast_read_time()).length());
    }

    @Test
    public void reopenReadsTheSavedStatusBackAndBackUpdatesIt() throws Exception {
        open(install(9));
        click(R.id.btn_contents);
        ListView list = view(R.id.listview_contents);
        // Contents row 2 is Chapter Two on page 4, which the reopened pager later shows as item 3.
        list.performItemClick(null, 2, 2);
        // Colour 5 and scroll mode are chosen, then reflow is turned on and the size is stepped
        // down twice.
        click(R.id.btn_option, R.id.btn_color5, R.id.btn_scroll);
        reflow();
        click(R.id.layout_txt_lessen, R.id.layout_txt_lessen);
        back();

        // Reopening from the saved row must restore reflow at item 3, colour 5, 15 sp text and
        // scroll mode.
        open(saved(9));
        ViewPager pager = view(R.id.view_pager);
        await(() -> pager.getCurrentItem() == 3);
        assertEquals(View.GONE, view(R.id.pdfviewctrl).getVisibility());
        assertEquals(0xFFBAD5DC, ((ColorDrawable) pager.getBackground()).getColor());
        assertEquals(sp(15), textSize(), 0.01);
        assertEquals(View.VISIBLE, view(R.id.btn_page).getVisibility());
        assertEquals(2, ((ReaderPDFViewCtrl) view(R.id.pdfviewctrl)).getPagePresentationMode());
        // Only the colour changes on the second visit, so style 2 and size 15 must survive the
        // second save.
        click(R.id.btn_option, R.id.btn_color1);
        back();
        BookStatus status = new BookDBManager(context).queryBookStatusByBookId(9);
        assertEquals("#FFFFFF", status.getBook_color());
        assertEquals(2, status.getBook_style());
        assertEquals(15, status.getPhone_text_size());
    }

    private void back() {
        // Back is sent as a key-down only, and the activity must be finishing afterwards.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(a.isFinishing());
    }

    private Book saved(long id) {
        // Looks the book up in the shelf's sorted list and returns null when it is absent.
        for (Book book : new BookDBManager(context).sortBooks()) {
            if (book.getBook_id() == id) {
                return book;
            }
        }
        return null;
    }

    @Test
    public void chapterByPageIsTheLastChapterStartingOnOrBeforeIt() throws Exception {
        // Chapters start on pages 1, 10, 20, 30 and 40 of 45, so page p maps to index p / 10. Page
        // 9 gives 0, page 10 gives 1 and page 45 gives 4, and page 0, before any chapter, also
        // gives 0.
        open(TestBooks.install(context, 10, TestBooks.pdf("x"), 45, new Object[]{1, 0, "A"},
                new Object[]{10, 0, "B"}, new Object[]{20, 0, "C"}, new Object[]{30, 0, "D"}, new Object[]{40, 0, "E"}));
        for (int page = 0; page <= 45; page++) {
            assertEquals("page " + page, page / 10, a.getChapterByPage(page));
        }
        open(TestBooks.install(context, 11, TestBooks.pdf("x", "y", "z"), 3,
                new Object[]{1, 0, "A"}, new Object[]{3, 0, "B"}));
        // Progress maps straight to a page even without tracking: 3 shows B, which starts there,
        // and 0 falls back to A.
        SeekBar bar = view(R.id.sbReadLocation);
        bar.setProgress(3);
        assertEquals("B", text(R.id.txt_book_title));
        bar.setProgress(0);
        assertEquals("A", text(R.id.txt_book_title));
    }

    @Test
    public void chapterJumpsAtTheEnds() throws Exception {
        open(install(12));
        // Page 1 comes before Chapter One, so previous chapter only raises a toast, and next
        // chapter goes to page 2.
        click(R.id.btn_pre_chapter);
        assertEquals("已到达第一章", toast());
        assertEquals(1, page());
        click(R.id.btn_next_chapter);
        assertEquals(2, page());

        // A book with no chapter rows treats both chapter jumps as ends and stays on page 1.
        open(TestBooks.install(context, 13, TestBooks.pdf("x", "y"), 2));
        click(R.id.btn_next_chapter);
        assertEquals("已到达最后一章", toast());
        click(R.id.btn_pre_chapter);
        assertEquals("已到达第一章", toast());
        assertEquals(1, page());
    }
}
