package com.seltevo.tukuoroclient.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Built only through ActivityInstanceUtils.buildProgress() or within this package.
 */
public class ProgressDialogBuilder {
	private CharSequence message;
	private boolean endless;
	private Integer theme;
	private Context context;
	private boolean mCancelable = false;
	private DialogInterface.OnCancelListener mOnCancelListener;

	ProgressDialogBuilder(Context context) {
		this.context = context;
	}

	public ProgressDialogBuilder setMessage(CharSequence message) {
		this.message = message;
		return this;
	}

	/**
	 * The resource is read at once with the builder's context.
	 */
	public ProgressDialogBuilder setMessage(int message) {
		this.message = context.getString(message);
		return this;
	}

	/***
	 * Indicates the user that the time the ProgressDialog will run is unknown.
	 */
	public ProgressDialogBuilder setEndless() {
		this.endless = true;
		return this;
	}

	public ProgressDialogBuilder setTheme(int theme) {
		this.theme = theme;
		return this;
	}

	/***
	 * Set the dialog to be cancelable. This is not default.
	 */
	public ProgressDialogBuilder cancelable() {
		mCancelable = true;
		return this;
	}

	/***
	 * Set the dialog to be cancelable. This is not default. If the variable is
	 * given, calls it when the dialog is canceled.
	 */
	public ProgressDialogBuilder cancelable(DialogInterface.OnCancelListener listener) {
		mCancelable = true;
		mOnCancelListener = listener;
		return this;
	}

	/**
	 * A null theme selects the constructor without a theme. The cancel listener is attached only
	 * when cancelable() was called, and the dialog is otherwise set non-cancelable explicitly.
	 * Without setEndless() the dialog is determinate.
	 */
	public ProgressDialog Show() {
		ProgressDialog dialog;
		if (theme == null) {
			dialog = new ProgressDialog(context);
		} else {
			dialog = new ProgressDialog(context, theme);
		}
		dialog.setMessage(message);
		dialog.setIndeterminate(endless);

		if (mCancelable) {
			dialog.setCancelable(true);
			if (mOnCancelListener != null) {
				dialog.setOnCancelListener(mOnCancelListener);
			}
		} else {
			dialog.setCancelable(false);
		}

		dialog.show();
		return dialog;
	}
}
