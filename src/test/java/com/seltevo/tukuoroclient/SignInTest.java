/*
 * Robolectric tests of sign-in against a local authorization stub, whose address is written into
 * the app's default preferences before each test. The app opens an authorize URL in the browser;
 * followBrowser plays the browser by asking the stub for the redirect and handing it to the
 * callback activity, after which the app starts its next activity. The tests cover first launch
 * from the splash screen, a later launch that refreshes the token, a refused refresh token, and
 * redirects with a wrong or missing state or an error. startConradConnect, followBrowser and
 * signIn are static so other test classes reuse them.
 */
package com.seltevo.tukuoroclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.seltevo.stubs.ConradConnectStub;
import com.seltevo.tukuoroclient.Main.MainSwipeActivity;
import com.seltevo.tukuoroclient.Splash.SplashScreenActivity;
import com.seltevo.tukuoroclient.settings.Registry;
import com.seltevo.tukuoroclient.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * A new server stub is started before each test and stopped after it.
     */
    private ConradConnectStub conradConnect;
    private Application app;
    private Registry registry;

    @Before
    public void startStandIn() throws Exception {
        conradConnect = startConradConnect();
        app = RuntimeEnvironment.getApplication();
        // Registry gives typed access to the stored tokens, recipes and auth request state that
        // the tests read and overwrite.
        registry = new Registry(app);
    }

    /** Starts the ConradConnect stand-in and points the app's setting at it. */
    static ConradConnectStub startConradConnect() throws Exception {
        ConradConnectStub conradConnect = new ConradConnectStub();
        // commit() writes synchronously, so the address is in place before any activity or logic
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SettingsActivity.PREF_KEY_CONRAD_CONNECT_ADDRESS, conradConnect.getAddress()).commit();
        return conradConnect;
    }

    @After
    public void stopStandIn() {
        conradConnect.stop();
    }

    /** As the phone's browser: opens the authorize URL that the app started, then the redirect. */
    static Intent followBrowser() throws Exception {
        // Takes the oldest activity the app has started and not yet consumed, which must be the
        // browser view of the authorize URL.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The stub turns the authorize URL into the redirect URI carrying either a code or an
        // error.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(ConradConnectStub.followAuthorize(browser.getDataString())));
        // setup() runs the callback activity's handling of the redirect within this call.
        Robolectric.buildActivity(ConradConnectCallbackActivity.class, redirect).setup();
        return redirect;
    }

    static Intent signIn() throws Exception {
        // A bare activity hosts the logic; requestAuth starts the browser intent and stores a
        // request state that the redirect must match.
        new ConradConnectLogic(Robolectric.buildActivity(Activity.class).setup().get()).requestAuth();
        followBrowser();
        // Returns the activity started after the token exchange, which the first test shows is the
        // main screen.
        return AppStart.nextStarted();
    }

    @Test
    public void firstLaunchSignsInAndListsTheRecipes() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The authentication dialog appears only after three seconds of idling, as
        // SplashScreenTest also checks.
        AppStart.idleFor(3000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleFor(0);
        // Accepting the dialog closes the splash and sends the user to the browser.
        assertTrue(splash.isFinishing());

        Intent main = followBrowser();
        assertTrue(main.getDataString().contains("code="));
        main = AppStart.nextStarted();
        assertEquals(MainSwipeActivity.class.getName(), main.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(MainSwipeActivity.class, main).setup().get().findViewById(R.id.recipe_list);
        // The stub serves three recipes, the first named Lights on.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Lights on", ((Recipe) list.getAdapter().getItem(0)).name);
        // After a successful exchange the stored request state is cleared to the empty string.
        assertEquals("", registry.conradConnectAuthRequestState.read());
    }

    @Test
    public void laterLaunchRefreshesTheTokenAndOpensTheMainScreenAfterThreeSeconds() throws Exception {
        signIn();
        String oldToken = registry.conradConnectAccessToken.read();
        // Emptying the stored recipes makes the wait below pass only once the splash has fetched
        // them again.
        registry.conradConnectRecipes.write(new ArrayList<Recipe>());

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AppStart.waitFor(() -> registry.conradConnectRecipes.read().size() == 3);
        assertNotEquals(oldToken, registry.conradConnectAccessToken.read());
        // Loading finishes before the splash's delay, yet nothing is started until the three
        // seconds are over.
        assertNull(shadowOf(app).getNextStartedActivity());
        AppStart.idleFor(3000);
        assertEquals(MainSwipeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedRefreshTokenShowsTheErrorWhoseOkClosesTheSplash() throws Exception {
        // Stored tokens that the stub never issued, so the refresh request is refused.
        registry.conradConnectAccessToken.write("stale");
        registry.conradConnectRefreshToken.write("not issued");

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The error dialog appears after a network round trip, so the test waits for it instead of
        // idling a fixed time.
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("error getting recipes", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleFor(0);
        assertTrue(splash.isFinishing());
        // Nothing is started: neither the main screen nor a new browser sign-in.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void redirectWithAnErrorOrAnotherStateSignsNobodyIn() throws Exception {
        // A sign-in request gives a stored state and a browser intent, kept to replay later with
        // the stub set to deny.
        ConradConnectLogic logic = new ConradConnectLogic(Robolectric.buildActivity(Activity.class).setup().get());
        logic.requestAuth();
        String state = registry.conradConnectAuthRequestState.read();
        Intent browser = shadowOf(app).getNextStartedActivity();

        // a state that is not the stored one, or none, is ignored
        for (String query : new String[]{"code=x&state=other", "code=x"}) {
            // Each redirect goes straight to the callback activity with a query that does not
            // carry the stored state.
            Robolectric.buildActivity(ConradConnectCallbackActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("seltevo://www.app-callback.example/callback.jsp?" + query))).setup();
        }
        AppStart.idleFor(1000);
        assertNull(ShadowDialog.getLatestDialog());
        // The stored state is left as it was, so a later matching redirect can still be accepted.
        assertEquals(state, registry.conradConnectAuthRequestState.read());

        // From here the stub answers the authorize request with an access_denied error.
        conradConnect.setDenyAuthorization(true);
        // Clears any leftover started intent so followBrowser picks up the replayed browser
        // intent.
        shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Activity.class).get().startActivity(browser);
        assertTrue(followBrowser().getDataString().contains("error=access_denied"));
        // The error redirect shows a dialog titled Server error.
        assertEquals("Server error", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        AppStart.idleFor(1000);
        // No access token is stored and no activity is started after the denial.
        assertEquals("", registry.conradConnectAccessToken.read());
        assertFalse(shadowOf(app).getNextStartedActivity() != null);
    }
}
