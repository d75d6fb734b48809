/*
 * Receives either the converted result or the SOAP error of one asynchronous task.
 */
package com.seltevo.tukuoroclient.TukuProxy;

import com.alexgilleran.icesoap.exception.SOAPException;

public interface CompletionListener<TResult> {
    void onCompletion(TResult result);
    void onError(SOAPException e);
}
