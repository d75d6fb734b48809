/*
 * Keeps login state in three Registry entries (username, password and a logged-in flag) and sends
 * a logout signal within the process. setLoginData checks the inputs and writes username and
 * password in one BatchEdit. loginUsingExistingData only sets the flag, and login calls those two
 * in that order. logout clears all three entries in one batch. No server is contacted here; the
 * static helpers register receivers for LogoutAction and broadcast it through
 * LocalBroadcastManager.
 */
package com.seltevo.tukuoroclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.seltevo.common.TukuLogger;
import com.seltevo.tukuoroclient.settings.Registry;

public class LogonManager {

    TukuLogger logger = new TukuLogger(this);

    /**
     * The sender in raiseLogout and the filter in registerForLogoutBroadcast both use this value,
     * so they always match.
     */
    public static String LogoutAction = "com.seltevo.ACTION_LOGOUT";
    private final Registry registry;

    public LogonManager(Context context) {
        registry = new Registry(context);
    }

    public boolean isLoggedIn() {
        return registry.RamIsLoggedIn.read();
    }

    public void login(final CharSequence username, final CharSequence password) {

        setLoginData(username, password);
        loginUsingExistingData();
    }

    public void setLoginData(final CharSequence username, final CharSequence password) {
        if (username == null || username.equals("")) {
            // Error is not a subclass of Exception, so an ordinary catch (Exception) block does
            // not catch it.
            throw new Error("Cannot login with no username");
        }

        if (password == null || password.equals("")) {
            throw new Error("Cannot login with no password");
        }

        registry.BatchEdit(new Runnable() {
            @Override
            public void run() {
                registry.RamUsername.write(username);
                registry.RamPassword.write(password);
            }
        });
    }

    public void loginUsingExistingData() {
        // Sets the flag without checking that a username and password are stored.
        registry.RamIsLoggedIn.write(true);
    }

    public void logout() {

        registry.BatchEdit(new Runnable() {
            @Override
            public void run() {
                // The credentials are cleared in the same batch that resets the flag.
                registry.RamUsername.write((String)null);
                registry.RamPassword.write((String)null);
                registry.RamIsLoggedIn.write(false);
            }
        });
    }

    public String getUsername() {
        return registry.RamUsername.read();
    }
    public String getPassword() {
        return registry.RamPassword.read();
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent in this process through raiseLogout
     * reach the receiver. Returns the receiver, for LocalBroadcastManager.unregisterReceiver.
     */
    public static BroadcastReceiver registerForLogoutBroadcast(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LogoutAction);

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    /**
     * Finishes the given activity whenever raiseLogout is called, until the returned receiver is
     * unregistered.
     */
    public static BroadcastReceiver registerFinishOnLogout(final Activity activity) {
        return registerForLogoutBroadcast(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.finish();
            }
        });
    }

    /**
     * Reaches every receiver registered through registerForLogoutBroadcast in this process; for
     * example, each activity registered with registerFinishOnLogout finishes.
     */
    public static void raiseLogout(Context context) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(new Intent().setAction(LogoutAction));
    }
}
