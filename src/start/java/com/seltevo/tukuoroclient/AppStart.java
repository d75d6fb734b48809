/*
 * Runs the whole app under Robolectric as a command-line program. main runs the single JUnit test
 * in this class and exits with 0 only when it passed. The test starts two local stub servers and
 * writes their addresses into the default preferences before any activity exists. It then walks
 * the sign-in path: launcher activity, first dialog, browser intent, redirect back into the app,
 * and the activity the app opens next. The helpers print each screen's visible texts and drive the
 * main looper; the other tests reuse waitFor and idleFor.
 */
package com.seltevo.tukuoroclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltevo.stubs.ConradConnectStub;
import com.seltevo.stubs.TukuWebServiceStub;
import com.seltevo.tukuoroclient.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: runs it in Robolectric (the phone) from the launcher intent of the
 * manifest, with the servers of stubs/ on this machine and the settings pointed at them, and
 * prints what each screen shows as a user goes through it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            // runClasses prints nothing itself, so each failure's stack trace is written out here
            // before the exit code is set.
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConradConnectStub conradConnect = new ConradConnectStub();
        TukuWebServiceStub tuku = new TukuWebServiceStub();
        try {
            // The addresses must be stored before the launcher activity is created so the app
            // reads the stubs' addresses from its first screen on. commit writes synchronously, so
            // they are in place before start. The speech service address reuses the web service
            // stub's address.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(SettingsActivity.PREF_KEY_CONRAD_CONNECT_ADDRESS, conradConnect.getAddress())
                    .putString(SettingsActivity.PREF_KEY_SERVER_ADDRESS, tuku.getAddress())
                    .putString(SettingsActivity.PREF_KEY_SPEECH_SERVICE_ADDRESS, tuku.getAddress())
                    .commit();

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            start(launcher);
            // Advances the Robolectric clock by 3 seconds so that work posted with a delay up to
            // that long runs. The latest dialog is then expected to be an AlertDialog; any other
            // dialog makes the cast fail.
            idleFor(3000);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            printDialog(dialog);
            System.out.println("> OK");
            // The click is expected to start the browser intent; idleFor(0) runs the tasks that
            // the click posted without moving the clock.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleFor(0);

            Intent browser = shadowOf(app).getNextStartedActivity();
            System.out.println("[browser] " + browser.getData());
            // The stub does the browser's part. The address it returns is opened as a VIEW intent,
            // and start resolves it through the package manager as the phone would route a
            // redirect to the app.
            String redirect = ConradConnectStub.followAuthorize(browser.getData().toString());
            System.out.println("[browser] redirected to " + redirect);
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));

            // Handling the redirect talks to the stub servers, so the next activity is waited for
            // instead of read at once.
            start(nextStarted());
        } finally {
            conradConnect.stop();
            tuku.stop();
        }
    }

    /** Starts the activity that the intent resolves to, as the phone would, and prints it. */
    static Activity start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit component wins; otherwise resolveActivity picks the match, and a null result
        // (nothing matches) ends in a NullPointerException. asSubclass throws ClassCastException
        // if the class is not an Activity.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup drives the activity through create, start and resume, so the printed screen is the
        // one a user would see.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        printScreen(activity);
        return activity;
    }

    static void printScreen(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (title: " + activity.getTitle() + ")");
        System.out.println(textsOf(activity.getWindow().getDecorView()));
    }

    static void printDialog(AlertDialog dialog) {
        System.out.println("[dialog] " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
    }

    static String textsOf(View view) {
        StringBuilder texts = new StringBuilder();
        // isShown is false when the view or any ancestor is hidden, so texts on hidden parts are
        // left out. Buttons are TextViews, so their labels are printed too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        // Walks depth first, so texts come out in layout order, each indented by two spaces on its
        // own line.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Lets the main looper run the given time of the phone's clock. */
    static void idleFor(long millis) {
        // With 0 it runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Waits for the app to start its next activity, and gives its intent. */
    static Intent nextStarted() throws Exception {
        // A one-element array lets the lambda hand back the intent, which a local variable could
        // not.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call takes the next one
        // only once.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper until the condition holds: answers from the servers arrive there. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 10-second limit is wall-clock time, not the phone's clock. The condition is checked
        // before any idling, so one that already holds returns at once; otherwise each round
        // sleeps 20 ms so background threads progress, then runs what they posted to the main
        // looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
