/*
 * Wraps one activity to give screens shared helpers for toasts, dialogs, the soft keyboard, the
 * action bar title, focus order, log text and the service proxy. The activity is held only through
 * a weak reference. Most helpers go through getActivity, which throws an Error once the activity
 * has been collected, while hideKeyboard uses tryGetActivity and only logs. Toasts requested from
 * background threads are reposted to the UI thread.
 */
package com.seltevo.tukuoroclient.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.seltevo.common.TukuLogger;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxy;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxyFactory;
import com.seltevo.tukuoroclient.settings.SettingsAccess;

import java.lang.ref.WeakReference;

public class ActivityInstanceUtils {

	private TukuLogger logger = new TukuLogger(this);

	/**
	 * Weak so this helper does not keep a finished activity alive; callers must expect it to clear
	 * at any time.
	 */
	private WeakReference<Activity> activity;

	public ActivityInstanceUtils(Activity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	/**
	 * msg is a String.format pattern, so a literal percent sign must be written as %% even when no
	 * args are passed, or formatting throws.
	 */
	public void toast(CharSequence msg, Object... args) {
		toastShort(String.format(msg.toString(), args));
	}
	
	public void toastLong(CharSequence msg, Object... args) {
		toastLong(String.format(msg.toString(), args));
	}

	/**
	 * The resource is resolved through the activity before toasting, so a live activity is needed
	 * even off the UI thread.
	 */
	public void toast(int stringId) {
		toastShort(getStringResource(stringId));
	}

	public void toastLong(int stringId) {
		toastLong(getStringResource(stringId));
	}

	public void showKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	public void showKeyboardForced() {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Hide the soft keyboard.
	 */
	public void hideKeyboard() {
		// Unlike most helpers this does not throw on a collected activity; it logs an error and
		// returns.
		Activity act = tryGetActivity();
		if (act == null) {
			logger.error("Cannot change keyboard state - no activity");
			return;
		}
		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		Window window = act.getWindow();
		if (window == null) {
			logger.error("Cannot change keyboard state - no window");
			return;
		}
		View view = window.getDecorView().getRootView();
		if (view == null) {
			logger.error("Cannot change keyboard state - no view attached");
			return;
		}

		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Show an alert dialog with a text message and the text "Ok".
	 */
	public void Alert(String text) {
		new AlertDialogUtils.Builder(getActivity()).setTitle(text)
				.show();
	}

	/**
	 * Show an alert dialog with a text message and the text "Ok".
	 */
	public void Alert(int resId) {
		new AlertDialogUtils.Builder(getActivity())
				.setTitle(getStringResource(resId)).show();
	}

	public AlertDialogUtils.Builder buildAlert() {
		return new AlertDialogUtils.Builder(getActivity());
	}

	public ProgressDialogBuilder buildProgress() {
		return new ProgressDialogBuilder(getActivity());
	}

	private void toastShort(CharSequence msg) {
		toastInternal(msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Toast a long message.
	 */
	private void toastLong(CharSequence msg) {
		toastInternal(msg, Toast.LENGTH_LONG);
	}

	/**
	 * Off the main thread the call reposts itself via runOnUiThread and re-enters here, where the
	 * thread check now passes; failures while toasting are logged, not rethrown.
	 */
	private void toastInternal(final CharSequence msg, final int lengthCode) {
		if(onMainThread()) {
			try {
				Toast.makeText(getActivity(), msg, lengthCode).show();
			} catch (Throwable ex) {
				logger.error(ex, "Error toasting: " + msg);
			}
		} else {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					toastInternal(msg, lengthCode);
				}
			});
		}
	}

	/**
	 * Throws an Error, not an Exception, so ordinary catch (Exception) blocks in callers do not
	 * stop it.
	 */
	private Activity getActivity() {
		Activity ac = activity.get();
		if (ac == null) {
			throw new Error("No activity");
		}
		return ac;
	}

	private Activity tryGetActivity() {
		return activity.get();
	}

	private String getStringResource(int id) {
		return getActivity().getResources().getString(id);
	}

	/***
	 * Link together views with setNextFocusForwardId, from first to last.
	 */
	public void setFocusFlow(View... views) {
		if (views.length <= 1) {
			return;
		}
		// For views a, b, c this links a to b and b to c; the last view keeps its own next-focus
		// setting.
		for (int i = 0; i < views.length - 1; i++) {
			views[i].setNextFocusForwardId(views[i + 1].getId());
		}
	}

	public void setTitle(int resId) {
		ActionBar ab = getActivity().getActionBar();
		if (ab != null) {
			ab.setTitle(resId);
			ab.setDisplayShowTitleEnabled(true);
		}
	}

	public String getVersionNumber() {
		return Utils.getVersionNumber(getActivity());
	}

	public boolean onMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	/**
	 * Header with version, device model and OS version, followed by every log line TukuLogger
	 * returns.
	 */
	public String getWholeLogString() {
		return "Log for Seltevo Client v" + getVersionNumber() + "\n"
				+ "device: " + Utils.GetDeviceModel() + " OS: "
				+ Utils.getOsVersion() + "\n" + TukuLogger.GetAllLogs();
	}

	public TukuServiceProxy getTukuServiceProxy() {
		// The server address is read from settings on every call, so a changed address applies to
		// the next proxy created.
		String serverAddress = new SettingsAccess(getActivity())
				.getServerAddress();
		return new TukuServiceProxyFactory().GetProxy(getActivity(),
				serverAddress);
	}

	/***
	 * Shows an alert for exiting the activity. If message is null or empty,
	 * only shows the title.
	 */
	public void alertExit(CharSequence title, CharSequence message) {
		// Only null or a value equal to the empty string takes the title-only path; in both
		// branches OK finishes the activity.
		if (message == null || message.equals("")) {
			buildAlert().setTitle(title).setOkFinish(getActivity()).show();
		} else {
			buildAlert().setTexts(title, message).setOkFinish(getActivity())
					.show();
		}
	}

	/***
	 * Shows an alert for exiting the activity. If message is 0, only shows the
	 * title.
	 */
	public void alertExit(int title, int message) {
		// Message id 0 means no message: it becomes null and reaches the title-only path of the
		// overload above.
		if (message == 0) {
			alertExit(getStringResource(title), null);
		} else {
			alertExit(getStringResource(title), getStringResource(message));
		}
	}

}
