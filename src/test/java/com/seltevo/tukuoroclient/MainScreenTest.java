/*
 * Tests the main screen after sign-in. Before each test, SignInTest's helpers start
 * ConradConnectStub and give the intent that MainSwipeActivity is built with; the stub is stopped
 * after each test. Recipe taps, refreshes, recreation, tab titles and the settings actions are
 * checked against what the stub records.
 */
package com.seltevo.tukuoroclient;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;
import com.seltevo.stubs.ConradConnectStub;
import com.seltevo.tukuoroclient.Main.MainSwipeActivity;
import com.seltevo.tukuoroclient.settings.Registry;
import com.seltevo.tukuoroclient.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ConradConnectStub conradConnect;
    private Application app;
    private ActivityController<MainSwipeActivity> controller;
    private MainSwipeActivity main;
    private ListView list;

    @Before
    public void signIn() throws Exception {
        conradConnect = SignInTest.startConradConnect();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainSwipeActivity.class, SignInTest.signIn()).setup();
        main = controller.get();
        list = main.findViewById(R.id.recipe_list);
    }

    @After
    public void stopStandIn() {
        conradConnect.stop();
    }

    /**
     * A tap first shows an "executing <name>" dialog. The wait lasts until the message changes,
     * which means the server's answer arrived, and returns the title of the dialog then showing.
     */
    private String alertAfterTap(int position) throws Exception {
        shadowOf(list).performItemClick(position);
        final String executing = "executing " + ((Recipe) list.getAdapter().getItem(position)).name;
        assertEquals(executing, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        AppStart.waitFor(() -> !executing.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    @Test
    public void tapRunsTheRecipeOnTheServer() throws Exception {
        // Position 1 holds recipe id "2", and the stub records each id it ran.
        assertEquals("recipe executed", alertAfterTap(1));
        assertEquals(Arrays.asList("2"), conradConnect.getRuns());

        // The app's list is not refreshed, so position 2 still shows recipe "3". The stub no
        // longer has it, so the tap fails and no run is recorded.
        conradConnect.removeRecipe("3");
        assertEquals("recipe failed", alertAfterTap(2));
        assertEquals(Arrays.asList("2"), conradConnect.getRuns());
    }

    @Test
    public void recipeAddedOnTheServerShowsAfterARefresh() throws Exception {
        conradConnect.addRecipe("4", "Blinds down");
        // Counts Volley network threads before and after the pause/resume refresh. An equal count
        // shows that the refresh started no new request queue.
        long volleyThreads = volleyThreads();
        controller.pause().resume();
        AppStart.waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("Blinds down", ((Recipe) list.getAdapter().getItem(3)).name);
        assertEquals(volleyThreads, volleyThreads());
    }

    /** The network threads of every request queue that the app has started. */
    private static long volleyThreads() {
        // NetworkDispatcher is Volley's worker thread class, so filtering live threads by it
        // counts every queue's workers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void recreatedMainScreenShowsRefreshesAndOnlyItClosesOnLogout() throws Exception {
        conradConnect.addRecipe("4", "Blinds down");
        // recreate replaces main with a new instance, which must load the list again, including
        // the recipe added on the stub.
        MainSwipeActivity recreated = controller.recreate().get();
        ListView recreatedList = recreated.findViewById(R.id.recipe_list);
        AppStart.waitFor(() -> recreatedList.getAdapter().getCount() == 4);

        LogonManager.raiseLogout(app);
        AppStart.idleFor(0);
        assertTrue(recreated.isFinishing());
        // The replaced instance is not marked finishing, so the logout reaches only the live
        // screen.
        assertFalse(main.isFinishing());
    }

    @Test
    public void tabsFollowTheSpeechLanguage() {
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals("Speech", pager.getAdapter().getPageTitle(0));
        assertEquals("Recipes", pager.getAdapter().getPageTitle(1));

        // A fresh activity is built after the language change, which gives "de" titles; English is
        // what shows without the setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsActivity.PREF_KEY_STT_LANG, "de").commit();
        pager = Robolectric.buildActivity(MainSwipeActivity.class).setup().get().findViewById(R.id.pager);
        assertEquals("Sprache", pager.getAdapter().getPageTitle(0));
        assertEquals("Rezepte", pager.getAdapter().getPageTitle(1));
    }

    @Test
    public void settingsLogOutAndEmailLogs() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        Preference emailLogs = fragment.findPreference("pref_key_email_logs");
        // The report is expected to start with the app name and version and to contain a line
        // logged during sign-in, so the kept log lines go into the mail text.
        emailLogs.getOnPreferenceClickListener().onPreferenceClick(emailLogs);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String log = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(log, log.startsWith("Log for Seltevo Client v1.0\n") && log.contains("got access token"));

        Preference logOut = fragment.findPreference(SettingsActivity.PREF_KEY_LOGOUT);
        // Logging out clears both stored tokens to empty strings and finishes both the settings
        // screen and the main screen.
        logOut.getOnPreferenceClickListener().onPreferenceClick(logOut);
        AppStart.idleFor(0);
        Registry registry = new Registry(app);
        assertEquals("", registry.conradConnectAccessToken.read());
        assertEquals("", registry.conradConnectRefreshToken.read());
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
    }
}
