/*
 * Collects cleanup actions, such as dismissing dialogs, and runs them in registration order when
 * destroy is called.
 */
package com.seltevo.tukuoroclient.utils;

import android.app.Dialog;

import com.seltevo.common.TukuLogger;

import java.util.ArrayList;

public class Destroyer {

	private ArrayList<Runnable> actions = new ArrayList<Runnable>();
	private TukuLogger logger = new TukuLogger(this);

	public void register(Runnable runnable) {
		actions.add(runnable);
	}

	public void register(final Dialog dialog) {
		register(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		});
	}

	/**
	 * A failing action is logged and skipped so the rest still run; the list is kept, so a second
	 * call runs every action again.
	 */
	public void destroy() {
		for (Runnable runnable : actions) {
			try {
				runnable.run();
			} catch (Throwable ex) {
				logger.warning("Error when destroying: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}
}
