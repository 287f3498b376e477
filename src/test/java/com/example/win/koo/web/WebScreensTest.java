/*
 * Robolectric tests for web screens outside the main tabs: three store pages hosted in a bare
 * activity, the JavaScript openWindow bridge and the about screen. They reuse HomeTabsTest's
 * static helpers for load, retry, sign-in and logout checks. setUp sets user id "u5" so each
 * page's token cookie can be checked.
 */
package com.example.win.koo.web;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.example.win.koo.R;
import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.Users;
import com.example.win.koo.fragment.BookStopFourthFragment;
import com.example.win.koo.fragment.BookStopSecondFragment;
import com.example.win.koo.fragment.BookStopThirdFragment;
import com.example.win.koo.ui.AboutUsActivity;
import com.example.win.koo.ui.WebViewActivity;
import com.example.win.koo.util.JavaScriptinterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    @Before
    public void setUp() {
        Users.getInstance().setMd5_user_id("u5");
    }

    @Test
    public void storePagesHostedInAnActivityLoadAndRetry() {
        Fragment[] pages = {new BookStopSecondFragment(), new BookStopThirdFragment(), new BookStopFourthFragment()};
        String[] urls = {"https://www.app-host.example/client/library/index.html",
                "https://www.app-host.example/client/store/topic.html",
                "https://www.bookstore.example/client/store/category.html"};
        for (int i = 0; i < pages.length; i++) {
            // A fresh host activity per page, with commitNow adding the fragment synchronously so
            // its view exists at once; pages[i] pairs with urls[i].
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pages[i]).commitNow();
            assertEquals("token=u5", CookieManager.getInstance().getCookie(urls[i]));
            HomeTabsTest.loadsAndRetries(pages[i].getView(), urls[i]);
        }
    }

    @Test
    public void openWindowOpensTheWebPage() throws Exception {
        Activity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Calls the bridge method directly and checks that it starts WebViewActivity with the URL
        // and title as extras.
        new JavaScriptinterface(main).openWindow("https://www.bookstore.example/a.html", "Page A");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://www.bookstore.example/a.html", open.getStringExtra("loadUrl"));
        assertEquals("Page A", open.getStringExtra("title"));
        // Only methods with @JavascriptInterface can be called from page script on current Android
        // versions, so the annotation is checked too.
        assertNotNull(JavaScriptinterface.class.getMethod("openWindow", String.class, String.class).getAnnotation(JavascriptInterface.class));
    }

    @Test
    public void aboutShowsTheSavedNicknameAndBackLeaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The nickname is set before signedIn so the saved user row holds it, then cleared in
        // memory; the name can then only come from saved data once app.onCreate runs again.
        Users.getInstance().setNickname("Reader");
        HomeTabsTest.signedIn(app, true);
        Users.getInstance().setNickname(null);
        app.onCreate();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("Reader", ((TextView) about.findViewById(R.id.txtLoginName)).getText().toString());
        about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(about.isFinishing());
        // A new activity is built for the second check because the first one is already finishing.
        about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.imgViewBack).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void aboutLogsOut() throws Exception {
        // Starts from a state with no downloaded book; the logout button must give the same result
        // as quit on the "me" tab.
        Book book = HomeTabsTest.signedIn(RuntimeEnvironment.getApplication(), false);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.btnLogout).performClick();
        HomeTabsTest.loggedOut(about, book);
    }
}
