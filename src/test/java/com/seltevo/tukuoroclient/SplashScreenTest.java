/*
 * Checks that the launcher intent opens SplashScreenActivity, which shows the version text and no
 * dialog at first, and after three seconds of idling asks the user to authenticate.
 */
package com.seltevo.tukuoroclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.seltevo.tukuoroclient.Splash.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void launcherShowsVersionThenAsksForAuthentication() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so this checks that the splash screen is
        // the declared entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        assertEquals("version 1.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        // No dialog is shown before the three-second delay has passed.
        assertNull(ShadowDialog.getLatestDialog());

        AppStart.idleFor(3000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Authentication required", shadowOf(dialog).getTitle().toString());
    }
}
