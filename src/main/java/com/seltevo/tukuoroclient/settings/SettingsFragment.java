/*
 * Builds the preference screen from R.xml.preferences and wires its dynamic parts: the speech
 * language list, a logout action and a log e-mail action. onCreate first creates the helpers these
 * actions use, then loads the XML, and only after that looks up preferences, since findPreference
 * finds nothing before the hierarchy exists. Values chosen on this screen are kept in the default
 * shared preferences, which SettingsAccess reads.
 */
package com.seltevo.tukuoroclient.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltevo.tukuoroclient.LogonManager;
import com.seltevo.tukuoroclient.R;
import com.seltevo.tukuoroclient.utils.ActivityInstanceUtils;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragment {
    SettingsAccess settings;
    Registry mRegistry;
    LogonManager logonManager;
    ActivityInstanceUtils activityInstanceUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        settings = new SettingsAccess(activity);
        mRegistry = new Registry(activity);
        logonManager = new LogonManager(activity);
        activityInstanceUtils = new ActivityInstanceUtils(activity);

        addPreferencesFromResource(R.xml.preferences);
        populateSttLanguages();
        setLogoutButton();
        setEmailLogsButton();
    }

    /**
     * Missing keys are skipped, so a screen without that button simply gets no action.
     */
    private void setActionForButton(String buttonKey, Preference.OnPreferenceClickListener listener) {
        Preference pref = findPreference(buttonKey);
        if (pref != null) {
            pref.setOnPreferenceClickListener(listener);
        }
    }

    private void setLogoutButton() {
        setActionForButton(SettingsActivity.PREF_KEY_LOGOUT, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Writing null removes the stored tokens, so they read as "" afterwards. They are
                // cleared before logout is raised and the activity is closed.
                mRegistry.conradConnectAccessToken.write(null);
                mRegistry.conradConnectRefreshToken.write(null);

                LogonManager.raiseLogout(getActivity());
                getActivity().finish();
                return true;
            }
        });
    }

    private void setEmailLogsButton() {
        setActionForButton(getString(R.string.pref_key_email_logs), new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Shares the full log text as plain text under a fixed subject.
                startActivity(new Intent(Intent.ACTION_SEND)
                        .setData(Uri.parse("mailto:"))
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, new ActivityInstanceUtils(getActivity()).getWholeLogString())
                        .putExtra(Intent.EXTRA_SUBJECT, "tuku logs"));
                return true;
            }
        });
    }

    private void populateSttLanguages() {
        // listPref is used without a null check, so the XML must declare this key as a
        // ListPreference.
        ListPreference listPref = (ListPreference) findPreference(SettingsActivity.PREF_KEY_STT_LANG);

        ArrayList<Locale> langs = new ArrayList<>();
        langs.add(Locale.ENGLISH);
        langs.add(Locale.GERMAN);

        String[] langNames = new String[langs.size()];
        String[] langCodes = new String[langs.size()];

        // This stays 0, meaning English, when the stored code matches none of the listed
        // languages. For example, a stored "de" matches Locale.GERMAN at index 1.
        int selectedIndex = 0;
        Locale selectedLang = settings.getSttLanguage();

        for (int i = 0; i < langs.size(); i++) {
            Locale lang = langs.get(i);
            langNames[i] = lang.getDisplayName();
            // Entries show each language's display name in the device language, while values are
            // bare codes such as en and de, the form that getSttLanguage turns back into a Locale.
            langCodes[i] = lang.getLanguage();

            if (lang.getLanguage().equals(selectedLang.getLanguage())) {
                selectedIndex = i;
            }
        }

        listPref.setSelectable(true);
        listPref.setEntries(langNames);
        listPref.setEntryValues(langCodes);
        listPref.setDefaultValue(langCodes[selectedIndex]);
        listPref.setValueIndex(selectedIndex);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // super may return null, so only an actual view gets the background color.
        if (view != null) {
            view.setBackgroundColor(getResources().getColor(R.color.generic_bg));
        }
        return view;
    }
}
