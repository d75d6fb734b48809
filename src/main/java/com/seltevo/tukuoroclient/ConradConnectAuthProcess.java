/*
 * Holds one result for a single listener. requestResultNotification stores the listener, or calls
 * it at once if a result exists; a later registration replaces the earlier listener. notifyResult
 * stores the result and calls the stored listener outside the lock.
 */
package com.seltevo.tukuoroclient;

public class ConradConnectAuthProcess {

	static class Result {

	}

	public interface Listener {
		public void onResult(Result result);
	}

	private Listener mListener;
	private Result mResult;

	public ConradConnectAuthProcess() {
	}

	public void start() {

	}

	public void requestResultNotification(Listener listener) {

		Result res = null;

		synchronized (this) {
			if (mResult == null)
				mListener = listener;
			else
				res = mResult;
		}
		if (res != null)
			listener.onResult(res);
	}

	private void notifyResult(Result res) {

		Listener lis;
		synchronized (this) {
			lis = mListener;
			mResult = res;
		}
		if (lis != null)
			lis.onResult(mResult);
	}

}
