/*
 * Checks that starting from the launcher intent, followed through every redirect by Launcher, ends
 * on MainActivity showing the shelf fragment.
 */
package com.example.win.koo;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.example.win.koo.fragment.BookSelfFragment;
import com.example.win.koo.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherLandsOnTheShelf() throws Exception {
        Activity activity = Launcher.launch();

        assertEquals(MainActivity.class, activity.getClass());
        Fragment shown = null;
        for (Fragment fragment : ((MainActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                // Failing here means a second fragment is visible, so exactly one fragment must be
                // showing.
                assertEquals(null, shown);
                shown = fragment;
            }
        }
        assertTrue(shown instanceof BookSelfFragment);
        // isShown also requires every ancestor to be visible, not just the fragment's root view.
        assertTrue(shown.getView().isShown());
    }
}
