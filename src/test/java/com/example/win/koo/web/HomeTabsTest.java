/*
 * Robolectric tests that drive the main screen through its bottom tabs and check each home
 * fragment, its web page, its load and retry behaviour, search, links the page sends back to the
 * app, and logout. Each test launches the main activity with user id "u5" set first, so the token
 * cookie and share links carry that id. tab() taps a tab, runs pending main-looper work and
 * returns the one visible fragment. loadsAndRetries, signedIn and loggedOut are static so
 * WebScreensTest can reuse the same checks on other screens.
 */
package com.example.win.koo.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.example.win.koo.Launcher;
import com.example.win.koo.R;
import com.example.win.koo.TestBooks;
import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.Users;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.fragment.BookSelfFragment;
import com.example.win.koo.fragment.BookStopFirstFragment;
import com.example.win.koo.fragment.BookStopFragment;
import com.example.win.koo.fragment.CommentFragment;
import com.example.win.koo.fragment.MyselfFragment;
import com.example.win.koo.service.PlayerService;
import com.example.win.koo.ui.LoginActivity;
import com.example.win.koo.ui.MainActivity;
import com.example.win.koo.ui.WebViewActivity;
import com.example.win.koo.util.Config;
import com.example.win.koo.util.SDCard;
import com.example.win.koo.util.download.DownloadTask;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    static final String STORE = "https://www.bookstore.example/client/store/index.html";
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Must run before launch, because the store cookie ("token=u5") and share links ("?id=u5")
        // are built from this id.
        Users.getInstance().setMd5_user_id("u5");
        main = (MainActivity) Launcher.launch();
    }

    /** Taps a bottom tab and returns the one home fragment shown. */
    private Fragment tab(int id) {
        main.findViewById(id).performClick();
        // Tab clicks post fragment transactions; idling the looper commits them so the fragment
        // list and visibility are current.
        ShadowLooper.idleMainLooper();
        Fragment shown = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Fails if two fragments in the content container are visible at once, so hidden tabs
            // must really be hidden.
            if (fragment.getId() == R.id.layout_content && fragment.isVisible()) {
                assertNull(shown);
                shown = fragment;
            }
        }
        return shown;
    }

    /**
     * Reads the URL the shadow WebView last received through loadUrl, without any network traffic.
     */
    static String loaded(View root) {
        return shadowOf((WebView) root.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The page loaded; the animation runs while it loads; a failed load shows the text, a tap loads again. */
    static void loadsAndRetries(View root, String url) {
        WebView web = root.findViewById(R.id.webView);
        View load = root.findViewById(R.id.imgViewLoad);
        View failed = root.findViewById(R.id.txtLoadFailed);
        AnimationDrawable animation = (AnimationDrawable) load.getBackground();
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(url, loaded(root));
        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, load.getVisibility());
        assertTrue(animation.isRunning());
        client.onPageFinished(web, url);
        assertEquals(View.GONE, load.getVisibility());
        assertFalse(animation.isRunning());
        // ERROR_CONNECT with "offline" simulates a failed load; the failure text must then be
        // shown.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", url);
        assertTrue(failed.isShown());
        // Overwrites the last loaded URL so the next assertion proves the tap reloaded the page
        // rather than finding the first load.
        web.loadUrl("about:blank");
        failed.performClick();
        assertEquals(url, loaded(root));
        client.onPageStarted(web, url, null);
        // A new page start after a retry has to hide the failure text again.
        assertEquals(View.GONE, failed.getVisibility());
    }

    @Test
    public void tabsShowTheirPagesAndWebTabsStopWhenLeft() {
        Fragment store = tab(R.id.rbBookStop);
        assertTrue(store instanceof BookStopFragment);
        assertEquals(STORE, loaded(store.getView()));
        Fragment comments = tab(R.id.rbComment);
        assertTrue(comments instanceof CommentFragment);
        assertEquals("书评", ((TextView) comments.getView().findViewById(R.id.txtTitle)).getText());
        // The blank page is loaded as data, not a URL, so it is read with getLastLoadData.
        String blank = shadowOf((WebView) store.getView().findViewById(R.id.webView)).getLastLoadData().data;
        assertTrue(blank.startsWith("<html>"));
        ((WebView) store.getView().findViewById(R.id.webView)).loadUrl("about:blank");
        Fragment me = tab(R.id.rbMyself);
        assertTrue(me instanceof MyselfFragment);
        assertEquals("个人", ((TextView) me.getView().findViewById(R.id.txtTitle)).getText());
        // The comments tab must receive the same HTML string when the "me" tab is opened.
        assertEquals(blank, shadowOf((WebView) comments.getView().findViewById(R.id.webView)).getLastLoadData().data);
        // Returning to the store tab must show the same fragment instance, not a new one.
        assertSame(store, tab(R.id.rbBookStop));
        assertEquals(STORE, loaded(store.getView()));
        assertTrue(tab(R.id.rbBookSelf) instanceof BookSelfFragment);
    }

    @Test
    public void storeShowsItsTabAndLoadsWithTheTokenThenRetries() {
        View store = tab(R.id.rbBookStop).getView();
        // The store title is the first child of the first child of the tabs container.
        TextView storeTab = (TextView) ((ViewGroup) ((ViewGroup) store.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(0);
        assertEquals("书城", storeTab.getText());
        assertTrue(storeTab.isShown());
        // The store fragment's first child fragment must be the first store page.
        assertTrue(((BookStopFragment) tab(R.id.rbBookStop)).getChildFragmentManager().getFragments().get(0) instanceof BookStopFirstFragment);
        assertEquals("token=u5", CookieManager.getInstance().getCookie(STORE));
        loadsAndRetries(store, STORE);
    }

    @Test
    public void commentsAndMeLoadTheirPagesAndRetry() {
        loadsAndRetries(tab(R.id.rbComment).getView(), "https://www.app-host.example/client/note/index.html");
        loadsAndRetries(tab(R.id.rbMyself).getView(), "https://www.app-host.example/client/home/index.html");
    }

    @Test
    public void searchNeedsAKeywordAndOpensTheSearchPage() throws Exception {
        View store = tab(R.id.rbBookStop).getView();
        EditText keyword = store.findViewById(R.id.etSearch);
        keyword.setText("  ");
        store.findViewById(R.id.btSearch).performClick();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.TextViewInfo);
        assertEquals("请输入搜索内容", toast.getText());
        assertNull(shadowOf(main).getNextStartedActivity());

        keyword.setText("红楼 梦");
        store.findViewById(R.id.btSearch).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        // The keyword is form-encoded: the space becomes "+" and the other characters become
        // percent-escaped UTF-8 bytes.
        String url = "https://www.app-host.example/client/store/productlist/search.html?keyword=%E7%BA%A2%E6%A5%BC+%E6%A2%A6";
        assertEquals(url, search.getStringExtra("loadUrl"));
        WebViewActivity page = (WebViewActivity) Launcher.follow(search);
        assertEquals("红楼 梦", ((TextView) page.findViewById(R.id.txtTitle)).getText());
        // The search page uses the keyword as its title and hides the share button.
        assertEquals(View.GONE, page.findViewById(R.id.txtRight).getVisibility());
        loadsAndRetries(page.getWindow().getDecorView(), url);
    }

    @Test
    public void pageLinksOpenAWindowOrShare() throws Exception {
        View store = tab(R.id.rbBookStop).getView();
        WebView web = store.findViewById(R.id.webView);
        String json = "{\"action\":\"openWindow\",\"url\":\"/client/book/1.html\",\"title\":\"Book one\",\"share\":\"1\",\"share-url\":\"/share/1.html\"}";
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, STORE));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "clientjs://" + Uri.encode(json)));
        // An intercepted clientjs URL is not acted on directly: the app loads JavaScript that logs
        // the decoded JSON, and the console callback below handles it.
        assertEquals("javascript:console.log(decodeURIComponent('" + Uri.encode(json) + "'));", loaded(store));
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(json, "", 0, ConsoleMessage.MessageLevel.LOG));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("share"));
        WebViewActivity page = (WebViewActivity) Launcher.follow(open);
        assertEquals("Book one", ((TextView) page.findViewById(R.id.txtTitle)).getText());
        // The relative "url" in the JSON is resolved against the store host.
        assertEquals("https://www.bookstore.example/client/book/1.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.findViewById(R.id.txtRight).performClick();
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share text is "share-url" resolved against the store host, plus "?id=" and the user id;
        // the subject is the title.
        assertEquals("https://www.bookstore.example/share/1.html?id=u5", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Book one", send.getStringExtra(Intent.EXTRA_SUBJECT));
        page.findViewById(R.id.txtBack).performClick();
        assertTrue(page.isFinishing());

        // The "share" action goes through the same intercept-then-console route but starts the
        // share chooser straight from the main activity.
        String share = "{\"action\":\"share\",\"title\":\"Two\",\"url\":\"/b/2.html\"}";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "clientjs://" + Uri.encode(share));
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(share, "", 0, ConsoleMessage.MessageLevel.LOG));
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.bookstore.example/b/2.html?id=u5", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A user's data as a logout finds it: the user, a downloaded book (Cache) and a partial download (Tmp). */
    static Book signedIn(Context context, boolean downloaded) throws Exception {
        new BookDBManager(context).insertUser(Users.getInstance());
        Book book = TestBooks.install(context, 70, TestBooks.pdf("x"), 1, new Object[]{1, 0, "One"});
        if (!downloaded) {
            // With downloaded false the Cache folder is removed entirely, covering a logout with
            // no downloaded book.
            FileUtils.deleteDirectory(new File(SDCard.getInstance(context).path() + "/indaa/Cache"));
        }
        File part = new File(SDCard.getInstance(context).path() + "/indaa/Tmp/71/part");
        part.getParentFile().mkdirs();
        assertTrue(part.createNewFile());
        CookieManager.getInstance().setCookie(STORE, "token=u5");
        return book;
    }

    /** The user, books and chapters are gone, the cache folders empty, and the sign-in page opened. */
    static void loggedOut(Activity activity, Book book) throws Exception {
        BookDBManager db = new BookDBManager(activity);
        assertNull(db.queryUser());
        assertTrue(db.sortBooks().isEmpty());
        assertTrue(db.getChapter(book).isEmpty());
        String[] cache = new File(SDCard.getInstance(activity).path() + "/indaa/Cache").list();
        // Cache may be gone (list returns null) or empty; either is accepted.
        assertTrue(cache == null || cache.length == 0);
        // Tmp must still exist, since list() here must not be null, but hold nothing.
        assertEquals(0, new File(SDCard.getInstance(activity).path() + "/indaa/Tmp").list().length);
        assertTrue(activity.isFinishing());
        LoginActivity login = (LoginActivity) Launcher.follow(shadowOf(activity).getNextStartedActivity());
        loadsAndRetries(login.getWindow().getDecorView(), Config.LOGIN_PATH);
    }

    private TextView quit() {
        // The quit button is the right-hand title text on the "me" tab.
        TextView quit = tab(R.id.rbMyself).getView().findViewById(R.id.txtRight);
        assertEquals("退出", quit.getText());
        return quit;
    }

    @Test
    public void quitOnTheMePageLogsOut() throws Exception {
        Book book = signedIn(main, true);
        // Right after launch the content container holds the bookshelf fragment, whose download
        // task map logout is expected to stop.
        BookSelfFragment shelf = (BookSelfFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_content);
        // A one-element array lets the anonymous task record the call, since captured locals must
        // be effectively final.
        final boolean[] stopped = {false};
        shelf.getMapDownloadTask().put(70L, new DownloadTask(book, main, shelf) {
            @Override
            public void stopDownload() {
                stopped[0] = true;
            }
        });
        quit().performClick();

        assertNull(CookieManager.getInstance().getCookie(STORE));
        assertTrue(stopped[0]);
        // Logout must also stop the player service.
        assertEquals(PlayerService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        loggedOut(main, book);
    }

    @Test
    public void quitEmptiesTmpWhenNoBookWasDownloaded() throws Exception {
        Book book = signedIn(main, false);
        quit().performClick();
        loggedOut(main, book);
    }
}
