/*
 * Runs a SOAP request through a TukuIcesoapTaskExecutor and turns the service result into an app
 * result with the subclass's convertServiceResultToAppResult. Callers choose between an
 * asynchronous run that reports to a CompletionListener and a blocking run that throws
 * SOAPException. They either pass the server address directly or give a Context, and the address
 * is then read through SettingsAccess. Every run builds a new executor from the address and the
 * current loggingEnabled flag, so enableLogging must be called before execute to take effect.
 */
package com.seltevo.tukuoroclient.TukuProxy;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alexgilleran.icesoap.exception.SOAPException;
import com.alexgilleran.icesoap.observer.SOAPObserver;
import com.alexgilleran.icesoap.request.Request;
import com.alexgilleran.icesoap.soapfault.SOAP11Fault;
import com.seltevo.common.IceSoapWrapper.TukuIceSoapTask;
import com.seltevo.common.IceSoapWrapper.TukuIcesoapTaskExecutor;
import com.seltevo.tukuoroclient.settings.SettingsAccess;

public abstract class TukuAppIceSoapTask<TServiceResult, TAppResult> extends TukuIceSoapTask<TServiceResult> {
    /**
     * Called for each successful result, in both the asynchronous and the blocking path.
     */
    protected abstract TAppResult convertServiceResultToAppResult(TServiceResult serviceResult);

    public boolean loggingEnabled;

    public void execute(Context context, final CompletionListener<TAppResult> completionListener) {
        final SettingsAccess settingsAccess = new SettingsAccess(context);
        String serverAddress = settingsAccess.getServerAddress();
        execute(serverAddress, completionListener);
    }

    public void execute(String serverAddress, final CompletionListener<TAppResult> completionListener)
    {
        // The anonymous observer adapts the IceSoap callbacks to the CompletionListener.
        getTaskExecutor(serverAddress).Execute(this, new SOAPObserver<TServiceResult, SOAP11Fault>() {
            @Override
            public void onCompletion(Request<TServiceResult, SOAP11Fault> request) {
                // The conversion runs inside the observer callback, on whichever thread the
                // executor delivers it.
                completionListener.onCompletion(convertServiceResultToAppResult(request.getResult()));
            }

            @Override
            public void onException(Request<TServiceResult, SOAP11Fault> request, SOAPException e) {
                // A null exception is replaced with a new SOAPException, so onError never receives
                // null.
                if (e == null) {
                    completionListener.onError(new SOAPException("Unknown error (onException called without exception)"));
                } else {
                    completionListener.onError(e);
                }
            }
        });
    }

    public TAppResult executeBlocking(Context context) throws SOAPException {
        final SettingsAccess settingsAccess = new SettingsAccess(context);
        String serverAddress = settingsAccess.getServerAddress();

        return executeBlocking(serverAddress);
    }

    public TAppResult executeBlocking(String serverAddress) throws SOAPException {
        // A SOAPException from the executor reaches the caller directly, and no conversion
        // happens.
        TServiceResult serviceResult = getTaskExecutor(serverAddress).ExecuteBlocking(this);
        return convertServiceResultToAppResult(serviceResult);
    }

    /**
     * Returns this for chaining, as in task.enableLogging().execute(context, listener).
     */
    public TukuAppIceSoapTask<TServiceResult, TAppResult> enableLogging() {
        this.loggingEnabled = true;

        return this;
    }

    @NonNull
    private TukuIcesoapTaskExecutor getTaskExecutor(String serverAddress) {
        return new TukuIcesoapTaskExecutor(serverAddress, loggingEnabled);
    }
}
