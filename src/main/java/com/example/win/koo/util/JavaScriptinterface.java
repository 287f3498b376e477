/*
 * Lets script in a WebView call openWindow, which opens a URL in a new WebViewActivity with a
 * slide transition.
 */
package com.example.win.koo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.example.win.koo.R;
import com.example.win.koo.ui.WebViewActivity;

public class JavaScriptinterface {
	Activity activity;
	private Context mContext;

	public JavaScriptinterface(Context c) {

		this.mContext = c;
		// The context must be an Activity, or this cast throws.
		this.activity = (Activity)c;
	}

	@JavascriptInterface
	public void openWindow(String url, String title)
	{
		Intent intent = new Intent();

		// WebViewActivity receives the page through the loadUrl and title extras.
		intent.putExtra("loadUrl", url);
		intent.putExtra("title", title);
		intent.setClass(this.mContext, WebViewActivity.class);
		this.activity.startActivity(intent);
		this.activity.overridePendingTransition(R.anim.activity_enter_from_right, R.anim.activity_exit_to_left);
	}
}
