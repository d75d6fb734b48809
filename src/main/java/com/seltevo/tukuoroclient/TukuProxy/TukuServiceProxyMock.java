/*
 * Stands in for the Tuku web service: calls return a canned answer to their listener after a
 * random pause, and no network traffic occurs. Most methods wrap their answer in a Runnable and
 * hand it to execute, which sleeps on an AsyncTask background thread and then runs the Runnable in
 * onPostExecute. Two static settings objects are shared by all instances: generalSettings bounds
 * the pause, and submitSettings holds one-shot failure flags that the submit methods read and
 * clear. The three layouts built in the constructor are what GetLayoutsForUser hands back.
 */
package com.seltevo.tukuoroclient.TukuProxy;

import android.os.AsyncTask;

import com.alexgilleran.icesoap.exception.SOAPException;
import com.seltevo.tukuoroclient.ResultListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class TukuServiceProxyMock implements TukuServiceProxy {

    /**
     * Bounds for the random pause in execute. They are static, so a change affects every instance
     * and every later call.
     */
    public static class GeneralSettingsStore {
        public double minDelaySeconds;
        public double maxDelaySeconds;
    }
    public static GeneralSettingsStore generalSettings = new GeneralSettingsStore() {{
        minDelaySeconds = 2;
        maxDelaySeconds = 4;
    }}; // seconds min and max

    /**
     * One-shot switches for the submit methods; the call that reads a flag also clears it.
     * CommunicationErrorOnNext has no initializer and starts false.
     */
    public static class SubmitSettingsStore{
        public boolean ServerErrorOnNext;
        public boolean CommunicationErrorOnNext;
    }
    public static SubmitSettingsStore submitSettings = new SubmitSettingsStore(){{
        ServerErrorOnNext = false;
    }};

    private final Random random = new Random();

    /**
     * Filled once in the constructor. GetLayoutsForUser passes this same list object to every
     * listener, so a change a caller makes to it shows up in later calls.
     */
    private final ArrayList<FieldsLayout> layouts = new ArrayList<FieldsLayout>();

    public TukuServiceProxyMock(){

        this.layouts.add(new FieldsLayout("layout 1", "layout_1", new FieldsBuilder("l1_","").
                freeText("Opportunity name").Required()
                .freeText("other field with a very long name that will wrap to a new line").Required()
                .numInt("מחיר").Required()
                .MultiPickList("Flags", "Important", "Sensitive", "High risk").freeText("Comment").getFields(), false));
        this.layouts.add(new FieldsLayout("layout 2", "layout_2", new FieldsBuilder("l2_","").
                pickList("Opportunity name", "hello", "world").Required()
                .numInt("Price").Required()
                .MultiPickList("Flags", "Important", "Sensitive", "High risk").freeText("Comment").getFields(), false));
        // Same fields as the second layout; only the name, id, prefix and the final true flag
        // differ.
        this.layouts.add(new FieldsLayout("Auto repeating layout", "layout_3", new FieldsBuilder("l3_","").
                pickList("Opportunity name", "hello", "world").Required()
                .numInt("Price").Required()
                .MultiPickList("Flags", "Important", "Sensitive", "High risk").freeText("Comment").getFields(), true));
    }


    @Override
    public void CreateNewUser(String name, String email, String sf_login, String sf_password, final CreateNewUserListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                listener.OnResult(true);
            }
        });
    }

    @Override
    public void Login (String tukUserName, String tukPassword, String appVersion, String OS, String Device, final LoginListener listener){
        execute(new Runnable() {
            @Override
            public void run() {
                listener.OnResult(LoginReply.Success);
            }
        });
    }

    @Override
    public void CompleteAuthentication(String tukUserName, String authenticationUri, CompleteAuthenticationListener listener) {

    }


    @Override
    public void SubmitUserInput(String sfLogin, String userInput, final SubmitUserInfoListener listener) {
        // The flag is read and cleared now, not inside the Runnable, so it affects only this call
        // even if another submit starts during the pause. Only ServerErrorOnNext is touched here,
        // so a set CommunicationErrorOnNext stays waiting for SubmitUserInputDetails.
        final boolean shouldFail = submitSettings.ServerErrorOnNext;
        submitSettings.ServerErrorOnNext = false;

        execute(new Runnable() {
            @Override
            public void run() {

                listener.OnResult(shouldFail?SubmitUserInputReply.UnknownError:SubmitUserInputReply.Success);
            }
        });
    }

    @Override
    public void SubmitUserInputDetails(String sfLogin, ArrayList<UserInputItem> inputItems, final SubmitUserInfoListener listener) {
        // Both flags are captured and cleared before the delay. A communication error wins: with
        // both set, the listener gets OnError and the server flag is still used up.
        final boolean commError = submitSettings.CommunicationErrorOnNext;
        final boolean serverError = submitSettings.ServerErrorOnNext;
        submitSettings.ServerErrorOnNext = false; // reset for next time
        submitSettings.CommunicationErrorOnNext = false;

        execute(new Runnable() {
            @Override
            public void run() {

                if (commError)
                    listener.OnError(new Exception());
                else
                    listener.OnResult(serverError?SubmitUserInputReply.UnknownError:SubmitUserInputReply.Success);
            }
        });

    }

    @Override
    public void GetLayoutsForUser(String username, final GetLayoutsForUserListener listener) {

       execute(new Runnable() {
           @Override
           public void run() {
               listener.OnResult(TukuServiceProxyMock.this.layouts);
           }
       });
    }

    @Override
    public void GetQueriesForUser(String userName, final GetLayoutsForUserListener listener) {

        execute(new Runnable() {
            @Override
            public void run() {
                // After the usual delay this always reports an UnsupportedOperationException, as
                // SubmitUserInputForQuery does.
                listener.OnError(new UnsupportedOperationException());
            }
        });
    }

    @Override
    public void SubmitUserInputForLayout(String username, String layoutId, ArrayList<UserInputItem> inputItems, String sttLang, final SubmitUserInputForLayoutListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                listener.OnResult(true);
            }
        });

    }

    @Override
    public void SubmitUserInputForQuery(String username, String queryId, ArrayList<UserInputItem> inputItems, final SubmitUserInputForQueryListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UnsupportedOperationException());
            }
        });
    }

    @Override
    public void ChangePassword(String username, String oldPassword, final String newPassword, final ChangePasswordListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                // The outcome depends on substrings of the new password, checked in order: "err"
                // gives OnError, otherwise "fail" gives OnResult(false), otherwise OnResult(true).
                // For example, "errfail" reaches OnError because the first test already matches.
                if (newPassword.contains("err"))
                    listener.OnError(new Exception("Password is too dumb"));
                else if (newPassword.contains("fail"))
                    listener.OnResult(false);
                else
                    listener.OnResult(true);
            }
        });
    }

    @Override
    public void ResetPassword(String username, final ResetPasswordListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                listener.OnSuccess();
            }
        });
    }

    @Override
    public void RegisterNewUser(String username, String password, String authUri, final RegisterNewUserListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                listener.OnResult(true);
            }
        });
    }

    @Override
    public void parseImmediateSingle(String[] userValues, String[] possibleValues, String deviceUniqueId, ResultListener<String> listener) {
    }

    @Override
    public SpeechCacheEntry getSpeechFile(String text, Locale lang) throws SOAPException {
        // Returns at once on the calling thread, with no delay, an empty byte array and 0L.
        return new SpeechCacheEntry(new byte[0], 0L);
    }

    /**
     * Pauses for a random time, then runs the runnable. nextDouble lies in [0,1), so with min 2
     * and max 4 a draw of 0.5 gives (2 + 0.5 * 2) * 1000 = 3000 ms, and the cast truncates any
     * fraction. Keep maxDelaySeconds at or above minDelaySeconds and both at zero or more, because
     * a negative result makes Thread.sleep throw IllegalArgumentException.
     */
    private void execute(final Runnable runnable) {

        // A delay between the two settings, in whole milliseconds.
        int delayMs = (int)((generalSettings.minDelaySeconds + (random.nextDouble() * (generalSettings.maxDelaySeconds - generalSettings.minDelaySeconds))) * 1000);

        // doInBackground sleeps off the main thread, and onPostExecute then runs on the main
        // thread, so listeners are called where UI updates are allowed. AsyncTask expects execute
        // to be called from the main thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    // An interrupt ends the pause early; the stack trace is printed and the
                    // callback still runs.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                runnable.run();
            }
        };
        task.execute();
    }
}
