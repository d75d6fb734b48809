package com.seltevo.tukuoroclient;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the browser's sign-in redirect (see ConradConnectLogic.getAuthScheme) and hands it to
 * ConradConnectLogic. It is kept off the back stack by the manifest.
 */
public class ConradConnectCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ConradConnectLogic(this).onGotAuthCode(getIntent());
    }
}
