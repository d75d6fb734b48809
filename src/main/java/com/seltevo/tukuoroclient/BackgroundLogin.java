/*
 * Logs in with the username and password read from Registry at construction and, on success,
 * fetches the user's layouts and then the data queries, reporting one Result. start begins the
 * chain, and each outcome is mapped to a ResultTye value: missing credentials, the login reply, a
 * communication error or a failed fetch. The result is kept, so a listener registered after it
 * arrives is called at once, while earlier listeners are called when it is set.
 */
package com.seltevo.tukuoroclient;

import android.content.Context;

import com.alexgilleran.icesoap.exception.SOAPException;
import com.seltevo.common.TukuLogger;
import com.seltevo.tukuoroclient.TukuProxy.CompletionListener;
import com.seltevo.tukuoroclient.TukuProxy.FieldsLayout;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxy;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxyFactory;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.GetDataQueriesForUserTask;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.GetLayoutsForUserTask;
import com.seltevo.tukuoroclient.settings.Registry;
import com.seltevo.tukuoroclient.settings.SettingsAccess;
import com.seltevo.tukuoroclient.utils.Utils;

import java.util.ArrayList;

public class BackgroundLogin {

	public enum ResultTye {
		Success, NoLoginData, WrongLogin, CommunicationError, AuthenticationRequired, UnknownError, LoggedInButErrorGettingFields
	}

	/**
	 * Layouts and queries are set only for Success; every other constructor use leaves them null.
	 */
	public static class Result {
		private final ArrayList<FieldsLayout> layouts;
		private final ArrayList<FieldsLayout> queries;
		private final ResultTye resultTye;

		public Result(ResultTye resultType) {
			this(resultType, null, null);
		}

		public Result(ResultTye resultTye, ArrayList<FieldsLayout> layouts, ArrayList<FieldsLayout> queries) {
			this.layouts = layouts;
			this.queries = queries;
			this.resultTye = resultTye;
		}

		public ResultTye getResultTye() {
			return resultTye;
		}

		public ArrayList<FieldsLayout> getLayouts() {
			return layouts;
		}

		public ArrayList<FieldsLayout> getQueries() {
			return queries;
		}
	}

	public interface Listener {
		public void onResult(Result result);
	}

	private final SettingsAccess settings;
	private final Registry registry;
	private final String username;
	private final String password;
	private Context context;

	public BackgroundLogin(Context context) {
		this.context = context;
		settings = new SettingsAccess(context);
		registry = new Registry(context);
		username = registry.getUsername();
		password = registry.getPassword();
	}

	public void start() {
		// Null or empty credentials end the process at once, without contacting the server.
		if (username == null || username.equals("") || password == null || password.equals("")) {
			notifyResult(new Result(ResultTye.NoLoginData));
		} else {
			TukuServiceProxy proxy = new TukuServiceProxyFactory().GetProxy(context, settings.getServerAddress());
			proxy.Login(username, password, Utils.getVersionNumber(context), Utils.getOsVersion(),
					Utils.GetDeviceModel(), new TukuServiceProxy.LoginListener() {

						@Override
						public void OnResult(TukuServiceProxy.LoginReply result) {
							switch (result) {
							case Success:
								// The login is recorded before the fetches start, so a failed
								// fetch still leaves the user logged in and reports
								// LoggedInButErrorGettingFields.
								new LogonManager(context).login(username, password);
								getLayoutsFromServer(username, password);
								break;
							case Failed:
								notifyResult(new Result(ResultTye.WrongLogin));
								break;
							case RequireAuthentication:
							case RequireAuthenticationSandBox:
								notifyResult(new Result(ResultTye.AuthenticationRequired));
								break;
							default:
								notifyResult(new Result(ResultTye.UnknownError));
								break;
							}
						}

						@Override
						public void OnError(Exception cause) {
							synchronized (BackgroundLogin.this) {
								notifyResult(new Result(ResultTye.CommunicationError));
							}
						}
					});
		}
	}

	private void getLayoutsFromServer(final String username, final String password) {
		GetLayoutsForUserTask task = new GetLayoutsForUserTask(username);
		task.execute(context, new CompletionListener<ArrayList<FieldsLayout>>() {
			@Override
			public void onCompletion(final ArrayList<FieldsLayout> layouts) {
				// Queries are requested only after the layouts arrive, so both lists are in hand
				// when Success is reported.
				new GetDataQueriesForUserTask(username).execute(context,
						new CompletionListener<ArrayList<FieldsLayout>>() {
							@Override
							public void onCompletion(final ArrayList<FieldsLayout> queries) {
								notifyResult(new Result(ResultTye.Success, layouts, queries));
							}

							@Override
							public void onError(SOAPException cause) {
								notifyResult(new Result(ResultTye.LoggedInButErrorGettingFields));
							}
						});

			}

			@Override
			public void onError(SOAPException cause) {
				notifyResult(new Result(ResultTye.LoggedInButErrorGettingFields));
			}
		});
	}

	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	private Result result;

	/**
	 * The listener list is copied under the lock and called outside it, so a listener that
	 * registers during a callback doesn't disturb the loop.
	 */
	private void notifyResult(Result res) {
		ArrayList<Listener> list;

		synchronized (this) {
			list = new ArrayList<Listener>(listeners);
			result = res;
		}

		for (Listener l : list) {
			l.onResult(result);
		}
	}

	private final TukuLogger logger = new TukuLogger(this);

	/**
	 * The check and the add happen under one lock, so a result set in between can't be missed. An
	 * existing result is delivered outside the lock, on the caller's thread.
	 */
	public void requestResultNotification(Listener listener) {

		Result res = null;

		synchronized (this) {
			if (result == null)
				listeners.add(listener);
			else
				res = result;
		}
		if (res != null) {
			listener.onResult(res);
		}
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
