/*
 * Shows the logged-in user's nickname and offers logout and back actions, with the layout, view
 * and click handlers bound through annotations. Logout deletes the user, books and chapters
 * through BookDBManager, empties the Cache and Tmp directories under the SD card's indaa folder,
 * then opens LoginActivity and finishes this screen.
 */
package com.example.win.koo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.example.win.koo.R;
import com.example.win.koo.annotation.ContentView;
import com.example.win.koo.annotation.OnClick;
import com.example.win.koo.annotation.ViewInject;
import com.example.win.koo.bean.Users;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.util.SDCard;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

@ContentView(R.layout.activity_about_us)
public class AboutUsActivity extends BaseActivity {

    @ViewInject(R.id.txtLoginName)
    private TextView _txtLoginName;

    private BookDBManager _dbManager;
    private Users _user;

    /**
     * requestWindowFeature must run before the content view is set, so it belongs in this hook
     * rather than in postOnCreate.
     */
    @Override
    protected void preOnCreate() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _dbManager = new BookDBManager(this);
        _user = Users.getInstance();
    }

    @Override
    protected void postOnCreate(Bundle savedInstanceState) {
        // The nickname comes from the Users singleton read in preOnCreate.
        _txtLoginName.setText(_user.getNickname());
    }

    /**
     * A single handler serves both annotated ids and dispatches on the clicked view's id.
     */
    @OnClick({R.id.btnLogout, R.id.imgViewBack})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogout:
                logoutUser();
                break;
            case R.id.imgViewBack:
                backtoActivity();
                break;
        }
    }

    /**
     * Database rows are deleted before the cache files, and each step runs even if an earlier file
     * step fails.
     */
    private void logoutUser() {
        _dbManager.deleteUser();
        _dbManager.deleteBook();
        _dbManager.deleteBookChapter();
        String sdCardPath = SDCard.getInstance(this).path();
        // 清除本地缓存

        File fileCache = new File(sdCardPath + "/indaa/Cache//");
        File fileTmpCache = new File(sdCardPath + "/indaa/Tmp//");
        // Lets AQuery clean its cache in the Tmp directory before the whole directory is emptied
        // below.
        AQUtility.cleanCache(fileTmpCache, 0, 0);

        try {
            // Errors are only logged and logout continues.
            FileUtils.cleanDirectory(fileCache);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Errors from the Tmp directory are handled the same way as those from the cache
            // directory.
            FileUtils.cleanDirectory(fileTmpCache);

        } catch (IOException e) {

            e.printStackTrace();
        }

        // Finishing after starting LoginActivity keeps Back from returning to a logged-out screen.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is consumed; repeats and other keys return false and fall
        // through to default handling.
        boolean isDown = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            backtoActivity();
            isDown = true;
        }

        return isDown;
    }
}
