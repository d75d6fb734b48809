/*
 * Reads app settings from the default shared preferences under the keys declared in
 * SettingsActivity, supplying a fallback for each when nothing is stored. The server address is
 * also normalized into a full web-service endpoint.
 */
package com.seltevo.tukuoroclient.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.seltevo.tukuoroclient.R;

import java.util.Locale;

public class SettingsAccess {
    private Context context;

    public SettingsAccess(Context context) {
        this.context = context;
    }

    /**
     * A stored address gets the https scheme when it has none, and a trailing slash or bare
     * service name is completed. For example, "myhost/" gains https, then tukwebservice, then
     * .asmx. An empty entry uses the default_server_address resource unchanged.
     */
    public String getServerAddress() {
        SharedPreferences prefs = getPref();
        String address = prefs.getString(SettingsActivity.PREF_KEY_SERVER_ADDRESS, "");

        if (address.isEmpty()) {
            address = context.getString(R.string.default_server_address);
        } else {
            address = address.trim();
            if (!address.startsWith("http://") && !address.startsWith("https://")) {
                address = "https://" + address;
            }
            if (address.endsWith("/")) {
                address += "tukwebservice";
            }
            if (address.endsWith("tukwebservice")) {
                address += ".asmx";
            }
        }
        return address;
    }

    public String getConradConnectAddress() {
        return getPref().getString(SettingsActivity.PREF_KEY_CONRAD_CONNECT_ADDRESS, "https://dashboard.conradconnect.de");
    }

    public String getSpeechServiceAddress() {
        return getPref().getString(SettingsActivity.PREF_KEY_SPEECH_SERVICE_ADDRESS, "https://speech-service.example/webservice/webservice_api.asmx");
    }

    public Locale getSttLanguage() {
        SharedPreferences prefs = getPref();
        // Falls back to English when unset, and the stored code becomes the Locale's language.
        String lang = prefs.getString(SettingsActivity.PREF_KEY_STT_LANG, "en");
        return new Locale(lang);
    }

    private SharedPreferences getPref() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
