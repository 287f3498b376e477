/*
 * UI and utility checks under Robolectric, hosted in a freshly built BookselfActivity. DialogUtil
 * keeps a single current loading dialog that its static update and close calls act on. SDCard
 * reports storage state and watches media broadcasts between start and stop calls, and it saves
 * bitmaps as PNG. The two popup option windows forward item clicks and dismiss; SearchBookAdapter
 * filters asynchronously; RechargeChooseMoneyAdapter binds amounts and posts the tapped bean on
 * the default EventBus.
 */
package com.example.win.koo.lib;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.win.koo.R;
import com.example.win.koo.adapter.RechargeChooseMoneyAdapter;
import com.example.win.koo.adapter.SearchBookAdapter;
import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.RechargeChooseMoneyBean;
import com.example.win.koo.event.RechargeMoneyChooseEvent;
import com.example.win.koo.ui.BookselfActivity;
import com.example.win.koo.util.DialogUtil;
import com.example.win.koo.util.SDCard;
import com.example.win.koo.weight.BookOptionWindow;
import com.example.win.koo.weight.MainOptionWindow;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibViewsTest {

    private BookselfActivity host() {
        // setup runs create, start and resume, so the views are attached and isShown can be true.
        return Robolectric.buildActivity(BookselfActivity.class).setup().get();
    }

    @Test
    public void bookselfActivityShowsTheHomeLayout() {
        BookselfActivity activity = host();
        assertTrue(activity.findViewById(R.id.layout_content).isShown());
        assertTrue(activity.findViewById(R.id.rbBookSelf).isShown());
    }

    @Test
    public void dialogsShowUpdateAndClose() {
        BookselfActivity activity = host();
        // The update and close calls take no dialog, so DialogUtil must hold the one it last
        // showed.
        Dialog dialog = DialogUtil.showLoadDialog(activity, "加载中");
        TextView text = (TextView) dialog.findViewById(R.id.txtLoading);
        AnimationDrawable animation = (AnimationDrawable) dialog.findViewById(R.id.loadBar).getBackground();
        assertTrue(dialog.isShowing());
        assertEquals("加载中", text.getText().toString());
        // The loading animation runs while the dialog shows and stops when it closes.
        assertTrue(animation.isRunning());
        DialogUtil.updateLoadDialogText("50%");
        assertEquals("50%", text.getText().toString());
        DialogUtil.closeDialog();
        assertFalse(dialog.isShowing());
        assertFalse(animation.isRunning());

        Dialog plain = DialogUtil.showLoadDialog(activity);
        assertTrue(plain.isShowing());
        // The overload without text hides the text view.
        assertEquals(View.GONE, plain.findViewById(R.id.txtLoading).getVisibility());
        DialogUtil.closeDialog();
        assertFalse(plain.isShowing());

        Dialog login = DialogUtil.showLoginDialog(activity, "登录中");
        assertTrue(login.isShowing());
        assertEquals(Gravity.TOP, login.getWindow().getAttributes().gravity);
        assertEquals("登录中", ((TextView) login.findViewById(R.id.txtLoading)).getText().toString());
        DialogUtil.closeDialog();
        assertFalse(login.isShowing());

        // Opening a second dialog while one shows must not leave the first on screen after
        // closeDialog.
        Dialog first = DialogUtil.showLoadDialog(activity, "1");
        DialogUtil.showLoadDialog(activity, "2");
        DialogUtil.closeDialog();
        assertFalse(first.isShowing());
    }

    @Test
    public void sdCardTellsAvailabilityAndWatchesTheStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SDCard sdCard = SDCard.getInstance(app);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), sdCard.path());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the mounted state counts as available; read-only and removed do not.
        assertTrue(sdCard.isAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(sdCard.isAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(sdCard.isAvailable());

        // media broadcasts carry the mount point as a file: URI
        Field available = SDCard.class.getDeclaredField("mExternalStorageAvailable");
        available.setAccessible(true);
        Uri mount = Uri.parse("file://" + sdCard.path());
        sdCard.startWatchingExternalStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, mount));
        // Idling delivers the broadcast to the registered receiver.
        ShadowLooper.idleMainLooper();
        assertTrue(available.getBoolean(sdCard));
        sdCard.stopWatchingExternalStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, mount));
        ShadowLooper.idleMainLooper();
        // After stopWatching, the removed broadcast no longer reaches SDCard, so the field stays
        // true.
        assertTrue(available.getBoolean(sdCard));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sdCardSavesBitmapAsPng() {
        SDCard sdCard = SDCard.getInstance(RuntimeEnvironment.getApplication());
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File png = new File(sdCard.path(), "cover.png");
        sdCard.saveBitmap2Sdcard(png.getPath(), bitmap);
        Bitmap read = BitmapFactory.decodeFile(png.getPath());
        assertEquals(4, read.getWidth());
        assertEquals(3, read.getHeight());
        assertEquals(Color.RED, read.getPixel(2, 1));
        // no such folder: nothing written, no crash
        File lost = new File(sdCard.path(), "none/cover.png");
        sdCard.saveBitmap2Sdcard(lost.getPath(), bitmap);
        assertFalse(lost.exists());
    }

    @Test
    public void mainOptionWindowItemsReachListenerAndDismiss() {
        BookselfActivity activity = host();
        View anchor = activity.findViewById(R.id.rbBookSelf);
        List<View> clicked = new ArrayList<>();
        // The listener records each clicked view, and setOnItemClickListener returns the window so
        // it can be chained.
        MainOptionWindow window = new MainOptionWindow(activity).setOnItemClickListener(clicked::add);
        for (int id : new int[]{R.id.llyt_category, R.id.llyt_sao}) {
            window.showPopupWindow(anchor, 0, 0);
            assertTrue(window.isShowing());
            View item = window.getContentView().findViewById(id);
            item.performClick();
            // The listener gets the clicked item view itself, and the window dismisses after the
            // click.
            assertSame(item, clicked.get(clicked.size() - 1));
            assertFalse(window.isShowing());
        }
        window.showPopupWindow(anchor, 0, 0);
        window.showPopupWindow(anchor, 0, 0); // toggles off
        assertFalse(window.isShowing());
    }

    @Test
    public void bookOptionWindowItemsReachListenerAndDeleteCanBeHidden() {
        BookselfActivity activity = host();
        View anchor = activity.findViewById(R.id.rbBookSelf);
        List<View> clicked = new ArrayList<>();
        // isShowDel changes the delete item and its divider on the same content view, in either
        // direction.
        BookOptionWindow window = new BookOptionWindow(activity).isShowDel(false).setOnItemClickListener(clicked::add);
        View content = window.getContentView();
        assertEquals(View.GONE, content.findViewById(R.id.txtDel).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.viewLine).getVisibility());
        window.isShowDel(true);
        assertEquals(View.VISIBLE, content.findViewById(R.id.txtDel).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.viewLine).getVisibility());
        for (int id : new int[]{R.id.txtMove, R.id.txtDel}) {
            window.showPopupWindow(anchor, 0, 0);
            assertTrue(window.isShowing());
            content.findViewById(id).performClick();
            assertSame(content.findViewById(id), clicked.get(clicked.size() - 1));
            assertFalse(window.isShowing());
        }
    }

    private static Book book(String name, String author) {
        Book book = new Book();
        book.setBook_name(name);
        book.setAuthor(author);
        return book;
    }

    private static List<String> search(SearchBookAdapter adapter, String query) {
        // Filtering runs asynchronously and posts its result to the main looper, so the looper is
        // idled before the count is read.
        adapter.getFilter().filter(query);
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each result.
            View row = adapter.getView(i, null, null);
            names.add(((TextView) row.findViewById(R.id.txt_main_search_result)).getText().toString());
        }
        return names;
    }

    @Test
    public void searchBookAdapterFiltersByNamePinyinAndAuthor() {
        BookselfActivity activity = host();
        SearchBookAdapter adapter = new SearchBookAdapter(activity, Arrays.asList(
                book("三国演义", "罗贯中"), book("红楼梦", " "), book("Harry Potter", "Rowling")));
        // Matching works on the pinyin of Chinese names, on author and case-insensitively on Latin
        // names; a query matching nothing leaves no rows.
        assertEquals(Arrays.asList("三国演义"), search(adapter, "sanguo"));
        assertEquals(Arrays.asList("红楼梦"), search(adapter, "红楼"));
        assertEquals(Arrays.asList("三国演义"), search(adapter, "罗贯"));
        assertEquals(Arrays.asList("Harry Potter"), search(adapter, "Rowling"));
        assertEquals(Arrays.asList("Harry Potter"), search(adapter, "HARRY"));
        assertEquals(Arrays.asList(), search(adapter, "xyz"));
    }

    /**
     * Public and static with a public Subscribe method so EventBus can register it; it collects
     * every posted bean.
     */
    public static class Chosen {
        List<RechargeChooseMoneyBean> beans = new ArrayList<>();

        @Subscribe
        public void onChoose(RechargeMoneyChooseEvent event) {
            beans.add(event.getMoneyBean());
        }
    }

    private static RechargeChooseMoneyBean money(String money, String num, boolean check) {
        RechargeChooseMoneyBean bean = new RechargeChooseMoneyBean();
        bean.setMoney(money);
        bean.setNum(num);
        bean.setCheck(check);
        return bean;
    }

    @Test
    public void rechargeAdapterBindsAmountsMarksCheckedAndPostsTap() {
        BookselfActivity activity = host();
        List<RechargeChooseMoneyBean> beans = Arrays.asList(money("10元", "100书币", false), money("50元", "500书币", true));
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RechargeChooseMoneyAdapter(activity, beans));
        ((FrameLayout) activity.findViewById(R.id.layout_content)).addView(recycler);
        ShadowLooper.idleMainLooper();
        int red = activity.getResources().getColor(R.color.tab_red);
        for (int i = 0; i < beans.size(); i++) {
            View item = recycler.findViewHolderForAdapterPosition(i).itemView;
            TextView money = (TextView) item.findViewById(R.id.tvMoney);
            TextView num = (TextView) item.findViewById(R.id.tvNum);
            assertEquals(beans.get(i).getMoney(), money.getText().toString());
            assertEquals(beans.get(i).getNum(), num.getText().toString());
            // A checked bean shows both texts in tab_red, and an unchecked one shows neither in
            // it.
            assertEquals(beans.get(i).isCheck(), money.getCurrentTextColor() == red);
            assertEquals(beans.get(i).isCheck(), num.getCurrentTextColor() == red);
        }
        Chosen chosen = new Chosen();
        // Registering only around the click records just that tap; the default EventBus delivers
        // on the posting thread, so the event has arrived by the time of the assertion.
        EventBus.getDefault().register(chosen);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llContent).performClick();
        EventBus.getDefault().unregister(chosen);
        // Exactly one event, carrying the first bean.
        assertEquals(Arrays.asList(beans.get(0)), chosen.beans);
    }
}
