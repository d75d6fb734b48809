package com.seltevo.tukuoroclient;

import android.app.Activity;

import com.seltevo.common.TukuLogger;
import com.seltevo.tukuoroclient.settings.Registry;
import com.seltevo.tukuoroclient.settings.SettingsAccess;
import com.seltevo.tukuoroclient.utils.ActivityInstanceUtils;

public abstract class TukuBaseActivity extends Activity {
    /**
     * Basic class for all our own activities.
     * The idea is that this class allows us to separate our usually overwritten activities
     * and share here the logic that's needed to be used by all activities
     * */

    Registry registry = new Registry(this);
    /**
     * These helpers are field initializers. Each gets this activity while it is being constructed,
     * before any lifecycle method has run.
     */
    LogonManager logonManager = new LogonManager(this);
    SettingsAccess settings = new SettingsAccess(this);
    ActivityInstanceUtils utils = new ActivityInstanceUtils(this);
    TukuLogger logger  = new TukuLogger(this);

}
