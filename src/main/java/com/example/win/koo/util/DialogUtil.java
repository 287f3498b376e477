/*
 * Keeps at most one modal loading dialog with an animated image, shared app-wide through static
 * fields. Each show method first closes the previous dialog, builds a new one from a layout,
 * starts the image's AnimationDrawable and shows it. closeDialog dismisses the dialog and stops
 * the animation, and updateLoadDialogText changes the dialog's text.
 */
package com.example.win.koo.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.win.koo.R;

/**
 * Class name : DialogUtil<p/>
 * Description : 다이어로그를 만들어서 사용하기 편하게 구조화 시킨 Util<p/>
 */
public class DialogUtil {
	/**
	 * Holds the last dialog built. closeDialog never clears it, so getCurrentDialog may return a
	 * dismissed dialog.
	 */
	private static Dialog _dialog;
	private static AnimationDrawable animationDrawable;
	
	public static Dialog showLoadDialog(Activity activity, String loadText) {
		closeDialog();
		_dialog = new Dialog(activity,R.style.Dialog);
		_dialog.setContentView(R.layout.dialog_loading);
		_dialog.setCanceledOnTouchOutside(false);
		TextView _txtLoading = (TextView)_dialog.findViewById(R.id.txtLoading);
		_txtLoading.setText(loadText);
		
		ImageView _imgViewLoad = (ImageView)_dialog.findViewById(R.id.loadBar);
		// The loadBar background must be an AnimationDrawable, or this cast throws.
		animationDrawable = (AnimationDrawable)_imgViewLoad.getBackground();
		animationDrawable.start();
		
		_dialog.show();
		return _dialog;
	}

	public static Dialog showLoginDialog(Activity activity, String loadText) {
		closeDialog();
		_dialog = new Dialog(activity,R.style.Dialog);
		_dialog.setContentView(R.layout.dialog_login);
		_dialog.setCanceledOnTouchOutside(false);
		Window dialogWindow = _dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Unlike the loading dialogs, the login dialog is placed at the top of the window.
		dialogWindow.setGravity(Gravity.TOP);
		dialogWindow.setAttributes(lp);
		TextView _txtLoading = (TextView) _dialog.findViewById(R.id.txtLoading);
		_txtLoading.setText(loadText);

		ImageView _imgViewLoad = (ImageView)_dialog.findViewById(R.id.loadBar);
		animationDrawable = (AnimationDrawable)_imgViewLoad.getBackground();
		animationDrawable.start();

		_dialog.show();
		return _dialog;
	}

	public static Dialog showLoadDialog(Activity activity) {
		closeDialog();
		_dialog = new Dialog(activity,R.style.Dialog);
		_dialog.setContentView(R.layout.dialog_notxt_loading);
		_dialog.setCanceledOnTouchOutside(false);

		ImageView _imgViewLoad = (ImageView)_dialog.findViewById(R.id.loadBar);
		animationDrawable = (AnimationDrawable)_imgViewLoad.getBackground();
		animationDrawable.start();

		_dialog.show();
		return _dialog;
	}

    public static Dialog getCurrentDialog() {
		return _dialog;
	}

	public static void closeDialog() {
		// Does nothing if no dialog was shown or it is already dismissed, which lets every show
		// method call it first.
		if (_dialog != null && _dialog.isShowing()) {
			_dialog.dismiss();
			animationDrawable.stop();
		}
	}
	
	public static void updateLoadDialogText(String loadText) {
		if(_dialog != null) {
			// Acts on the last dialog even after it was dismissed; that dialog's layout must
			// contain txtLoading.
			TextView _txtLoading = (TextView)_dialog.findViewById(R.id.txtLoading);
			_txtLoading.setText(loadText);
		}
	}
}
