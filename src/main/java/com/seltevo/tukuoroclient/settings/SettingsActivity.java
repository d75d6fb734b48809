/*
 * Shows the settings screen by placing a SettingsFragment as the whole activity content. Also
 * defines the preference keys that SettingsFragment and SettingsAccess look up.
 */
package com.seltevo.tukuoroclient.settings;

import android.app.Activity;
import android.os.Bundle;

import com.seltevo.tukuoroclient.R;
import com.seltevo.tukuoroclient.utils.ActivityInstanceUtils;

public class SettingsActivity extends Activity {

    public static final String PREF_KEY_SERVER_ADDRESS = "pref_key_server_address";
    public static final String PREF_KEY_LOGOUT = "pref_key_logout";
    public static final String PREF_KEY_STT_LANG = "pref_key_stt_lang";
    public static final String PREF_KEY_CONRAD_CONNECT_ADDRESS = "pref_key_conrad_connect_address";
    public static final String PREF_KEY_SPEECH_SERVICE_ADDRESS = "pref_key_speech_service_address";
    ActivityInstanceUtils utils = new ActivityInstanceUtils(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils.setTitle(R.string.Settings_activity_title);

        // replace is used rather than add, so recreating the activity does not stack a second
        // fragment on top of the restored one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
