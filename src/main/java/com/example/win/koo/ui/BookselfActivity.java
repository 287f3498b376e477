/*
 * Activity with the activity_main layout, bound through ContentView, and empty lifecycle hooks.
 */
package com.example.win.koo.ui;

import android.os.Bundle;

import com.example.win.koo.R;
import com.example.win.koo.annotation.ContentView;

@ContentView(R.layout.activity_main)
public class BookselfActivity extends BaseActivity {


    @Override
    protected void preOnCreate() {
    }

    @Override
    protected void postOnCreate(Bundle savedInstanceState) {
    }

}
