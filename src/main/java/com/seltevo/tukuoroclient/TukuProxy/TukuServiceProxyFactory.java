/*
 * Chooses the service proxy: a TukuServiceProxyMock when Environment.IsDev() is true, otherwise a
 * TukuServiceProxyImpl for the given server URL.
 */
package com.seltevo.tukuoroclient.TukuProxy;

import android.content.Context;

import com.seltevo.tukuoroclient.Environment;

public class TukuServiceProxyFactory {
    public TukuServiceProxy GetProxy(Context context, String serverUrl)
    {
        return (Environment.IsDev()) ? new TukuServiceProxyMock() : new TukuServiceProxyImpl(serverUrl);
    }
}
