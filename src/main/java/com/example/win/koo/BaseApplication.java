/*
 * Holds the process-wide state that screens reach through the static getInstance(): one shared Kvo
 * event hub and the saved signed-in user. onCreate sets instance first, so any code it reaches can
 * already call getInstance(). It then creates the Kvo and copies the saved user row, if there is
 * one, into the Users singleton; before onCreate runs, getInstance() returns null.
 */
package com.example.win.koo;

import android.app.Application;

import com.example.win.koo.bean.Users;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.util.Kvo;

import java.util.Map;

/**
 * The application: holds the Kvo every screen shares and loads the saved user at start.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;
    private Kvo kvo;

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * There is one Kvo per process; BookSelfFragment registers and unregisters its "ReadGoBack"
     * listener on it.
     */
    public Kvo getKvo() {
        return kvo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        kvo = new Kvo();
        // queryUser returns null when no user is saved; Users then stays empty.
        Map<String, Object> user = new BookDBManager(this).queryUser();
        if (user != null) {
            Users users = Users.getInstance();
            // Each map value is cast to String, so every one of these six columns must come back
            // as a String or null, or the cast throws and start-up fails.
            users.setUser_id((String) user.get("user_id"));
            users.setMd5_user_id((String) user.get("md5_user_id"));
            users.setName((String) user.get("name"));
            users.setNickname((String) user.get("nickname"));
            users.setKey((String) user.get("key"));
            users.setRole((String) user.get("role"));
        }
    }
}
