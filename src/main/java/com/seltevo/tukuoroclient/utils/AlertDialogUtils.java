package com.seltevo.tukuoroclient.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.seltevo.tukuoroclient.R;

public class AlertDialogUtils {

	/**
	 * Dialogs start non-cancelable, with an OK button that only dismisses.
	 */
	public static class Builder {
		AlertDialog.Builder builder;

		public Builder(Context context) {
			builder = new AlertDialog.Builder(context).setCancelable(false)
					.setPositiveButton(R.string.ok, null);
		}

		public Builder setTitle(int title) {
			builder.setTitle(title);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			builder.setTitle(title);
			return this;
		}

		/**
		 * A 0 id leaves that text unchanged rather than clearing it.
		 */
		public Builder setTexts(int title, int message) {
			if (title != 0) {
				builder.setTitle(title);
			}
			if (message != 0) {
				builder.setMessage(message);
			}
			return this;
		}

		/**
		 * Null or empty text is skipped, so the earlier title or message stays.
		 */
		public Builder setTexts(CharSequence title, CharSequence message) {
			if (StringUtils.notEmpty(title)) {
				builder.setTitle(title);
			}
			if (StringUtils.notEmpty(message)) {
				builder.setMessage(message);
			}
			return this;
		}

		public Builder setOk(DialogInterface.OnClickListener clickListener) {
			builder.setPositiveButton(R.string.ok, clickListener);
			return this;
		}

		/**
		 * Replaces the default OK button. With a null activity, OK just dismisses.
		 */
		public Builder setOkFinish(final Activity activity) {
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (activity != null) {
						activity.finish();
					}
				}
			});
			return this;
		}

		/***
		 * Set the dialog to be cancelable. This is not default.
		 */
		public Builder cancelable() {
			builder.setCancelable(true);
			return this;
		}

		/***
		 * Set the dialog to be cancelable. This is not default. If the variable
		 * is given, calls it when the dialog is canceled.
		 */
		public Builder cancelable(DialogInterface.OnCancelListener listener) {
			builder.setCancelable(true);
			builder.setOnCancelListener(listener);
			return this;
		}

		/***
		 * Create and show the dialog. Returns the (showing) dialog.
		 */
		public AlertDialog show() {
			AlertDialog alert = builder.create();
			alert.show();
			return alert;
		}	
	}
}
