package com.seltevo.tukuoroclient.utils;

import com.seltevo.common.TukuLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * For defining singletons which are fetched once on a background thread.
 */
public abstract class SingletonFetcher<T> {

	private T singletonObj;
	private final List<Listener<T>> listeners = new ArrayList<Listener<T>>();
	private final Object syncObj = new Object();
	private boolean isFetched,isFetching;
	private Throwable error;
	protected TukuLogger logger = new TukuLogger(this);

	public interface Listener<T> {
		public void gotThing(T thing, Throwable err);
	}

	/***
	 * Override this to implement fetching the singleton object.
	 */
	protected abstract T fetchThing();

	/***
	 * Fetches the data if needed.
	 */
	public final void run() {
		if(isFetching || isFetched)
			return;
		fetch();
	}

	/***
	 * Resets singleton so the data is fetched next time registerForThing is
	 * called.
	 */
	public final void resetData() {
		singletonObj = null;
		error = null;
		listeners.clear();
		isFetched = false;
		isFetching = false;
	}

	private void fetch() {
		isFetching = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				try {
					singletonObj = fetchThing();
				} catch (Throwable tr) {
					singletonObj = null;
					error = tr;
				}
				// isFetched is set under syncObj, the lock registerForThing uses when choosing
				// between queueing and an immediate call.
				synchronized (syncObj) {
					isFetched = true;
				}
				isFetching = false;

				// Listeners run on the fetch thread; one that throws is logged and the rest are
				// still called.
				for (Listener<T> lst : listeners) {
					try {
						lst.gotThing(singletonObj, error);
					} catch (Throwable tr) {
						
						logger.error(tr, "Error getting a singletonObj");
					}
				}
			}
		});
		thread.start();
	}

	/***
	 * Starts fetching the singleton object if it hasn't been fetched. The
	 * listener may be called from a thread other than the UI thread.
	 */
	public final void registerForThing(Listener<T> listener) {
		// Only starts a fetch when none is running or done, as run() does.
		if(!isFetching && !isFetched)
			fetch();
		synchronized (syncObj) {
			if (!isFetched) {
				listeners.add(listener);
				return;
			}
		}

		listener.gotThing(singletonObj, error);
	}
}
