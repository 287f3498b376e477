/*
 * Has no layout of its own: onCreate picks the next activity from the incoming intent alone,
 * starts it and finishes at once.
 */
package com.ixleria.android.kooreader.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.example.win.koo.bean.Book;
import com.example.win.koo.ui.MainActivity;
import com.example.win.koo.ui.ReadBookActivity;

/**
 * Reading entry. With a book under ".par" it opens the reader on that book, without one it opens
 * the shelf; then it finishes, so Back does not return here.
 */
public class YueDuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Book book = getIntent().getParcelableExtra(".par");
        Intent intent;
        if (book != null) {
            intent = new Intent(this, ReadBookActivity.class);
            // The book is handed on under the same key, so ReadBookActivity reads it just as this
            // activity did.
            intent.putExtra(".par", book);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
