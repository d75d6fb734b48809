/*
 * Runs TukuIceSoapTask calls against one server URL through IceSoap, either asynchronously with an
 * observer or blocking with a returned result. Both paths build the request the same way from the
 * task's envelope, SOAP action and result class. With logging enabled, both turn on the request's
 * debug mode and write the request and response XML to the debug log.
 */
package com.seltevo.common.IceSoapWrapper;

import com.alexgilleran.icesoap.exception.SOAPException;
import com.alexgilleran.icesoap.observer.SOAPObserver;
import com.alexgilleran.icesoap.request.Request;
import com.alexgilleran.icesoap.request.SOAP11Request;
import com.alexgilleran.icesoap.request.impl.RequestFactoryImpl;
import com.alexgilleran.icesoap.soapfault.SOAP11Fault;
import com.seltevo.common.TukuLogger;

public class TukuIcesoapTaskExecutor {

	private String serverUrl;
	private boolean enableLogging;
	/**
	 * Logger that both execute paths share for their info and debug output.
	 */
	TukuLogger logger = new TukuLogger(this);

	public TukuIcesoapTaskExecutor(String serverUrl, boolean enableLogging) {
		this.serverUrl = serverUrl;
		this.enableLogging = enableLogging;
	}

	/**
	 * With logging on, the listener is wrapped so the request and response XML are logged before
	 * the caller's callback, on both completion and exception. With logging off, the caller's
	 * listener is passed through. Either way the caller hears only the exception when a call fails:
	 * IceSoap also calls onCompletion, with a null result, after onException.
	 */
	public <TResult> void Execute(TukuIceSoapTask<TResult> task, final SOAPObserver<TResult, SOAP11Fault> caller) {
		// The failed flag lives in this per-call observer, so dropping a completion after an
		// exception affects only this one request.
		final SOAPObserver<TResult, SOAP11Fault> listener = new SOAPObserver<TResult, SOAP11Fault>() {
			private boolean failed;

			@Override
			public void onCompletion(Request<TResult, SOAP11Fault> request) {
				if (!failed) {
					caller.onCompletion(request);
				}
			}

			@Override
			public void onException(Request<TResult, SOAP11Fault> request, SOAPException soapex) {
				failed = true;
				caller.onException(request, soapex);
			}
		};
		SOAP11Request<TResult> req = new RequestFactoryImpl().buildRequest(serverUrl, task.GetEnvelope(),
				task.getSoapAction(), task.getResultClass());

		if (enableLogging) {
			req.setDebugMode(true);
			req.execute(new SOAPObserver<TResult, SOAP11Fault>() {

				@Override
				public void onCompletion(Request<TResult, SOAP11Fault> request) {
					// Logging runs before forwarding, so the XML is written before anything the
					// caller does in its callback.
					logRequestAndResponse(request);
					listener.onCompletion(request);

				}

				@Override
				public void onException(Request<TResult, SOAP11Fault> request, SOAPException soapex) {
					// The exchange is logged on failure as well, since the response XML is often
					// what explains the error.
					logRequestAndResponse(request);
					listener.onException(request, soapex);

				}
			});
		} else {
			req.execute(listener);
		}
	}

	private <TResult> void logRequestAndResponse(Request<TResult, SOAP11Fault> request) {
		logger.debug("\n request: \n " + request.getRequestXML() + " \n response: \n " + request.getResponseXML());
	}

	/**
	 * Runs on the calling thread and returns the parsed result; a failed call comes back as a
	 * thrown SOAPException.
	 */
	public <TResult> TResult ExecuteBlocking(TukuIceSoapTask<TResult> task) throws SOAPException {
		SOAP11Request<TResult> req = new RequestFactoryImpl().buildRequest(serverUrl, task.GetEnvelope(),
				task.getSoapAction(), task.getResultClass());

		if (enableLogging) {
			req.setDebugMode(true);
		}

		logger.info("sending request " + task.getClass().getSimpleName() + "...");
		try {
			return req.executeBlocking();
		} finally {
			logger.info("got response for " + task.getClass().getSimpleName());
			if (enableLogging) {
				logRequestAndResponse(req);
			}
		}
	}
}
