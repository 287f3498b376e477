/*
 * Shows activity_intent_main, starts YueDuActivity and finishes itself at once, so back navigation
 * from YueDuActivity skips this screen. onDestroy adds nothing beyond the base class.
 */
package com.ixleria.android.kooreader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixleria.android.kooreader.view.YueDuActivity;
import com.ixleria.klibrary.ui.android.R;

public class MainIntentActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intent_main);
		Intent intent = new Intent(this, YueDuActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
