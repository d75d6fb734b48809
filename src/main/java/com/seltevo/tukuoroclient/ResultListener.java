package com.seltevo.tukuoroclient;

/**
 * Handles the processing of the results from the server.
 */
public interface ResultListener<T> {

    /**
     * Called when the internet call to the server was successful. Will not be called when
     * {@link #onError(Exception e)} is called.
     * @param result The result of the call to the server.
     */
    void onResult(T result);

    /**
     * Called after an error encountered.
     * @param e An exception that explains why the call did not succeed.
     */
    void onError(Exception e);

}
