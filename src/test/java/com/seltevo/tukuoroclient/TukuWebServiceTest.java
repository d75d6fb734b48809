/*
 * Robolectric tests that drive the account screens, BackgroundLogin and each TukuServiceProxy call
 * against a TukuWebServiceStub server started fresh for every test. setUp writes the server's
 * address into the default shared preferences, where SettingsAccess reads it whenever a proxy or
 * login is built, so pointAt can switch later calls to another address mid-test. Each asynchronous
 * outcome is awaited with AppStart.waitFor polling a condition. Reply collects whichever proxy
 * callback fires, and deadAddress supplies an address of a server already stopped, for the
 * communication-error cases.
 */
package com.seltevo.tukuoroclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.seltevo.common.IceSoapWrapper.TukuIcesoapTaskExecutor;
import com.seltevo.stubs.TukuWebServiceStub;
import com.seltevo.stubs.TukuWebServiceStub.Field;
import com.seltevo.tukuoroclient.TukuProxy.FieldsLayout;
import com.seltevo.tukuoroclient.TukuProxy.ProxyDialogField;
import com.seltevo.tukuoroclient.TukuProxy.ProxyPicklistDialogField;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxy;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxy.*;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxyFactory;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.GetSupportedLanguagesTask;
import com.seltevo.tukuoroclient.settings.Registry;
import com.seltevo.tukuoroclient.settings.SettingsAccess;
import com.seltevo.tukuoroclient.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The calls to the tuku web service, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TukuWebServiceTest {
    private Application app;
    /**
     * Recreated in every setUp, so users, layouts and submissions added by one test are not seen
     * by the next.
     */
    private TukuWebServiceStub stub;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        stub = new TukuWebServiceStub();
        // Must run before any proxy or login is built, because they take the address from
        // preferences at that moment.
        pointAt(stub.getAddress());
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp, which each test replaces with a new one.
        stub.stop();
    }

    @Test
    public void changePasswordChecksLocallyThenAsksTheServer() throws Exception {
        // The stored credentials let ChangePasswordActivity reject a wrong old password locally,
        // before any request.
        Registry reg = new Registry(app);
        reg.saveUsername("bob");
        reg.savePassword("old");
        // The server holds a different password than the Registry, so a submission that passes
        // every local check still fails remotely.
        TukuWebServiceStub.User bob = stub.addUser("bob", "elsewhere", "bob@example.com");
        Activity activity = Robolectric.buildActivity(ChangePasswordActivity.class, new Intent(app, ChangePasswordActivity.class)).setup().get();
        EditText oldField = activity.findViewById(R.id.oldPassword);
        EditText newField = activity.findViewById(R.id.newPassword);
        EditText repeatField = activity.findViewById(R.id.rptPassword);

        // Each of the four submissions breaks one local rule in turn: empty old password, old not
        // equal to the stored "old", new equal to old, repeat differing from new; the error lands
        // on the matching field.
        submitPasswords(activity, "", "new", "new");
        assertEquals("Please enter your old password", oldField.getError().toString());
        submitPasswords(activity, "wrong", "new", "new");
        assertEquals("The old password is incorrect", oldField.getError().toString());
        submitPasswords(activity, "old", "old", "old");
        assertEquals("The new password must differ from the old one", newField.getError().toString());
        submitPasswords(activity, "old", "new", "other");
        assertEquals("The repeated password does not match", repeatField.getError().toString());
        assertNull(ShadowDialog.getLatestDialog()); // nothing was sent

        submitPasswords(activity, "old", "new", "new"); // the server holds another password: false
        // awaitAlert waits past any progress dialog to the failure alert; the server's password
        // stays "elsewhere".
        assertEquals("could not change password", shadowOf(awaitAlert()).getTitle().toString());
        assertEquals("elsewhere", bob.password);

        // With the server's password now matching, the same submission succeeds.
        bob.password = "old";
        submitPasswords(activity, "old", "new", "new");
        // The activity finishing marks completion; after it both the server and the local Registry
        // hold "new".
        AppStart.waitFor(activity::isFinishing);
        assertEquals("new", bob.password);
        assertEquals("new", reg.getPassword());
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordAsksForTheNameThenSendsTheEmail() throws Exception {
        stub.addUser("bob", "pw", "bob@example.com");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With no username the dialog starts with an empty name field.
        ResetPasswordDialogFragment dialog = showResetDialog(activity, null);
        EditText name = dialog.getView().findViewById(R.id.email);

        // An empty name is rejected locally and the error is shown on the field.
        dialog.getView().findViewById(R.id.button_ok).performClick();
        assertEquals("Please enter your user name", name.getError().toString());

        name.setText("bob");
        dialog.getView().findViewById(R.id.button_ok).performClick();
        // On success the dialog removes itself, so waiting until it is no longer added waits for
        // the reply.
        AppStart.waitFor(() -> !dialog.isAdded());
        assertEquals("A password reset email has been sent", ShadowToast.getTextOfLatestToast());

        // Later calls go to an address where nothing answers; newInstance("bob") fills the name
        // in, so OK sends at once.
        pointAt(deadAddress());
        ResetPasswordDialogFragment again = showResetDialog(activity, "bob");
        again.getView().findViewById(R.id.button_ok).performClick();
        // The first toast came from the earlier success, so a count of two means the error toast
        // has appeared; the dialog stays open.
        AppStart.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Error communicating with the Tuku server", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isAdded());
    }

    @Test
    public void backgroundLoginGivesEachOutcomeFromItsCause() throws Exception {
        // Nothing is stored in the Registry yet, so the outcome is NoLoginData.
        assertEquals(BackgroundLogin.ResultTye.NoLoginData, backgroundLogin(null).getResultTye());

        Registry reg = new Registry(app);
        reg.saveUsername("bob");
        reg.savePassword("pw");
        TukuWebServiceStub.User bob = stub.addUser("bob", "pw", "bob@example.com");
        stub.addLayout("bob", "L1", "Visit", new Field("Notes", "notes", "FreeText", false, "en-US", 5));
        stub.addQuery("bob", "Q1", "Phone", new Field("Name", "name", "FreeText", false, "en-US", 6));
        // With valid credentials the result carries the user's layouts and queries by name, and
        // LogonManager reports a login.
        BackgroundLogin.Result success = backgroundLogin(null);
        assertEquals(BackgroundLogin.ResultTye.Success, success.getResultTye());
        assertEquals("Visit", success.getLayouts().get(0).Name);
        assertEquals("Phone", success.getQueries().get(0).Name);
        assertTrue(new LogonManager(app).isLoggedIn());

        // The layouts are fetched from the address set when they are asked for: here nothing answers.
        assertEquals(BackgroundLogin.ResultTye.LoggedInButErrorGettingFields, backgroundLogin(deadAddress()).getResultTye());
        // Restores the live server for the remaining outcomes, since the earlier dead address
        // stays in preferences.
        pointAt(stub.getAddress());

        // A pending authCode gives AuthenticationRequired; after the password change the authCode
        // is still set, yet the test expects WrongLogin.
        bob.authCode = "code";
        assertEquals(BackgroundLogin.ResultTye.AuthenticationRequired, backgroundLogin(null).getResultTye());
        bob.password = "changed";
        assertEquals(BackgroundLogin.ResultTye.WrongLogin, backgroundLogin(null).getResultTye());
        // The address is dead before the login starts, so the login itself fails with
        // CommunicationError.
        pointAt(deadAddress());
        assertEquals(BackgroundLogin.ResultTye.CommunicationError, backgroundLogin(null).getResultTye());
    }

    @Test
    public void proxyAccountOperations() throws Exception {
        // Built for the address in preferences at this moment.
        TukuServiceProxy proxy = proxy();
        Reply created = new Reply();
        proxy.CreateNewUser("ann", "ann@example.com", "ann.sf", "pw1", created);
        assertEquals(true, created.get());
        assertEquals("pw1", stub.getUser("ann").password);
        assertEquals("ann@example.com", stub.getUser("ann").email);

        Reply registered = new Reply();
        // The URL is stored as carl's authCode; CompleteAuthentication with the same URL clears
        // it, after which Login succeeds.
        proxy.RegisterNewUser("carl", "pw2", "https://auth.example/?code=7", registered);
        assertEquals(true, registered.get());
        assertEquals("https://auth.example/?code=7", stub.getUser("carl").authCode);
        Reply completed = new Reply();
        proxy.CompleteAuthentication("carl", "https://auth.example/?code=7", completed);
        assertEquals(CompleteAuthenticationReply.Success, completed.get());
        assertNull(stub.getUser("carl").authCode);
        Reply login = new Reply();
        proxy.Login("carl", "pw2", "1.0", "15", "phone", login);
        assertEquals(LoginReply.Success, login.get());

        Reply changed = new Reply();
        proxy.ChangePassword("carl", "pw2", "pw3", changed);
        assertEquals(true, changed.get());
        assertEquals("pw3", stub.getUser("carl").password);
        Reply reset = new Reply();
        proxy.ResetPassword("carl", reset);
        assertEquals(true, reset.get());
    }

    @Test
    public void proxyLayoutsQueriesAndSubmits() throws Exception {
        stub.addUser("bob", "pw", "bob@example.com");
        // autoRepeat is set on the layout object returned by addLayout, after it was added.
        stub.addLayout("bob", "L1", "Visit",
                new Field("Colour", "colour", "PickList", true, "de-DE", 11, "red", "blue"),
                new Field("Count", "count", "Int", false, "en-US", 12)).autoRepeat = true;
        stub.addQuery("bob", "Q1", "Phone", new Field("Name", "name", "FreeText", false, "en-US", 21),
                new Field("Phone", "phone", "FreeText", false, "en-GB", 22))
                .addRecord("Name", "Ann", "Phone", "111").addRecord("Name", "Bob", "Phone", "222");
        TukuServiceProxy proxy = proxy();

        Reply layouts = new Reply();
        proxy.GetLayoutsForUser("bob", layouts);
        // The reply value is cast unchecked to the list type GetLayoutsForUser delivers.
        FieldsLayout visit = ((ArrayList<FieldsLayout>) layouts.get()).get(0);
        // Joins Id, Name, AutoRepeat and field count so one assertion checks all four.
        assertEquals("L1 Visit true 2", visit.Id + " " + visit.Name + " " + visit.AutoRepeat + " " + visit.Fields.size());
        ProxyPicklistDialogField colour = (ProxyPicklistDialogField) visit.Fields.get(0);
        // A PickList field comes back as ProxyPicklistDialogField with order 1, locale "de-DE" as
        // de_DE, and its allowed values in the order given.
        assertEquals("Colour colour PickList 1 true de_DE 11 [red, blue]", describe(colour) + " " + Arrays.toString(colour.getAllowedValues()));
        // An "Int" field is reported with type Number and order 2.
        assertEquals("Count count Number 2 false en_US 12", describe(visit.Fields.get(1)));

        Reply queries = new Reply();
        proxy.GetQueriesForUser("bob", queries);
        FieldsLayout phone = ((ArrayList<FieldsLayout>) queries.get()).get(0);
        assertEquals("Q1 Phone", phone.Id + " " + phone.Name);
        // A "FreeText" field is reported with type Generic.
        assertEquals("Phone phone Generic 2 false en_GB 22", describe(phone.Fields.get(1)));

        Reply input = new Reply();
        proxy.SubmitUserInput("bob", "colour red", input);
        assertEquals(SubmitUserInputReply.Success, input.get());
        ArrayList<UserInputItem> items = new ArrayList<>(Arrays.asList(new UserInputItem("Colour", new String[]{"red", "blue"})));
        Reply details = new Reply();
        proxy.SubmitUserInputDetails("bob", items, details);
        assertEquals(SubmitUserInputReply.Success, details.get());
        Reply forLayout = new Reply();
        proxy.SubmitUserInputForLayout("bob", "L1", items, "de-DE", forLayout);
        assertEquals(true, forLayout.get());
        // getSubmitted lists each submission as one string in call order, with items shown as name
        // to values.
        assertEquals(Arrays.asList("SubmitUserInput bob colour red", "SubmitUserInputDetails bob {Colour=[red, blue]}",
                "SubmitUserInputForLayout bob L1 de-DE {Colour=[red, blue]}"), stub.getSubmitted());

        Reply query = new Reply();
        proxy.SubmitUserInputForQuery("bob", "Q1", new ArrayList<>(Arrays.asList(new UserInputItem("Name", new String[]{"Bob"}))), query);
        // The query matches the record with Name "Bob", so field 1 is its Phone value "222",
        // carrying that field's en_GB locale.
        QueryFieldResult number = ((QueryResults) query.get()).Fields.get(1);
        assertEquals("Phone 222 en_GB", number.FieldName + " " + number.FieldValue + " " + number.locale);
    }

    @Test
    public void proxyReadsEmptyListElementsAsEmpty() throws Exception {
        // Layouts and queries with no fields at all, for a user never added with addUser.
        stub.addLayout("bob", "L1", "Empty");
        stub.addLayout("bob", "L2", "Choice", new Field("Colour", "colour", "PickList", true, "de-DE", 11));
        stub.addQuery("bob", "Q1", "Empty");
        stub.addQuery("bob", "Q2", "Phone", new Field("Name", "name", "FreeText", false, "en-US", 21)).addRecord("Name", "Ann");
        TukuServiceProxy proxy = proxy();

        Reply layouts = new Reply();
        proxy.GetLayoutsForUser("bob", layouts);
        ArrayList<FieldsLayout> got = (ArrayList<FieldsLayout>) layouts.get();
        // A layout with no fields yields an empty list rather than null.
        assertEquals(0, got.get(0).Fields.size());
        // A picklist with no values yields an empty array.
        assertEquals(0, ((ProxyPicklistDialogField) got.get(1).Fields.get(0)).getAllowedValues().length);
        Reply queries = new Reply();
        proxy.GetQueriesForUser("bob", queries);
        assertEquals(0, ((ArrayList<FieldsLayout>) queries.get()).get(0).Fields.size());
        Reply noQueries = new Reply();
        // A user with no queries yields an empty list.
        proxy.GetQueriesForUser("ann", noQueries);
        assertEquals(0, ((ArrayList<FieldsLayout>) noQueries.get()).size());
        Reply query = new Reply();
        // The only record has Name "Ann", so asking for "Bob" returns results with no fields.
        proxy.SubmitUserInputForQuery("bob", "Q2", new ArrayList<>(Arrays.asList(new UserInputItem("Name", new String[]{"Bob"}))), query);
        assertEquals(0, ((QueryResults) query.get()).Fields.size());
    }

    @Test
    public void proxySpeechFileLanguagesAndParse() throws Exception {
        stub.putSpeechFile("Colour", "en-US", new byte[]{1, 2, 3}, 42);
        stub.putSpeechFile("Farbe", "de-DE", new byte[]{4}, 43);
        TukuServiceProxy proxy = proxy();

        // getSpeechFile returns its entry directly instead of through a listener.
        SpeechCacheEntry entry = proxy.getSpeechFile("Colour", new Locale("en", "US"));
        assertEquals("[1, 2, 3] 42", Arrays.toString(entry.file) + " " + entry.updateTime);

        // The languages task runs through the executor directly and blocks until its result.
        GetSupportedLanguagesTask.Result languages = new TukuIcesoapTaskExecutor(new SettingsAccess(app).getServerAddress(), true)
                .ExecuteBlocking(new GetSupportedLanguagesTask("bob", "1.0", "15", "phone"));
        GetSupportedLanguagesTask.LangData german = languages.langData.get(0);
        assertEquals(2, languages.langData.size());
        assertEquals("de-DE deu-DEU German (Germany)", german.Code4 + " " + german.Code6 + " " + german.DisplayName);

        String[] recipes = {"Lights on", "Lights off"};
        Reply parsed = new Reply();
        // The expected results show the recipe found inside the text regardless of case, and null
        // when no recipe matches.
        proxy.parseImmediateSingle(new String[]{"please turn the LIGHTS ON now"}, recipes, "device-1", parsed);
        assertEquals("Lights on", parsed.get());
        Reply none = new Reply();
        proxy.parseImmediateSingle(new String[]{"lights only"}, recipes, "device-2", none);
        assertNull(none.get());
        // The server records the device id of each parse call, in call order.
        assertEquals(Arrays.asList("device-1", "device-2"), stub.getDeviceIds());
    }

    /** Takes every listener of the proxy and keeps what it is given. */
    static class Reply implements ResetPasswordListener, ChangePasswordListener, RegisterNewUserListener, CreateNewUserListener,
            SubmitUserInputForLayoutListener, GetLayoutsForUserListener, LoginListener, CompleteAuthenticationListener,
            SubmitUserInfoListener, SubmitUserInputForQueryListener, ResultListener<String> {
        /**
         * Volatile because callbacks may run on another thread than the one polling in get.
         */
        private volatile Object value;
        private volatile boolean done;

        /**
         * value is written before done, so once get sees done set, the value is visible too.
         */
        private void set(Object v) { value = v; done = true; }
        /**
         * OnSuccess carries no value, so it is recorded as true.
         */
        public void OnSuccess() { set(true); }
        public void OnResult(boolean success) { set(success); }
        public void OnResult(ArrayList<FieldsLayout> layouts) { set(layouts); }
        public void OnResult(LoginReply reply) { set(reply); }
        public void OnResult(CompleteAuthenticationReply reply) { set(reply); }
        public void OnResult(SubmitUserInputReply reply) { set(reply); }
        public void onSuccess(QueryResults results) { set(results); }
        public void onResult(String result) { set(result); }
        public void OnError(Exception ex) { set(ex); }
        public void onError(Exception e) { set(e); }

        /**
         * Waits for the first callback, then rethrows a delivered exception so a failed call fails
         * the test. Each call needs its own Reply, since a later callback would overwrite the
         * value.
         */
        Object get() throws Exception {
            AppStart.waitFor(() -> done);
            if (value instanceof Exception) {
                throw (Exception) value;
            }
            return value;
        }
    }

    /**
     * A new proxy per call, so it follows the address currently in preferences.
     */
    private TukuServiceProxy proxy() {
        return new TukuServiceProxyFactory().GetProxy(app, new SettingsAccess(app).getServerAddress());
    }

    /**
     * Fixed order used by the expected strings, e.g. "Count count Number 2 false en_US 12".
     */
    private static String describe(ProxyDialogField f) {
        return f.getKeyword() + " " + f.getSpeechName() + " " + f.getType() + " " + f.getOrder() + " " + f.getRequired() + " "
                + f.getLocale() + " " + f.getUpdateTime();
    }

    private void pointAt(String address) {
        // commit writes synchronously, so the next read of the address already sees it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsActivity.PREF_KEY_SERVER_ADDRESS, address).commit();
    }

    /** An address where no server answers. */
    private static String deadAddress() throws IOException {
        // A server started and stopped at once leaves an address where nothing answers.
        TukuWebServiceStub gone = new TukuWebServiceStub();
        gone.stop();
        return gone.getAddress();
    }

    /** Starts BackgroundLogin with the stored credentials; when given, the address is set right after the start. */
    private BackgroundLogin.Result backgroundLogin(String addressAfterStart) throws Exception {
        BackgroundLogin login = new BackgroundLogin(app);
        // The address is changed only after start, to show which steps read it afterwards.
        login.start();
        if (addressAfterStart != null) {
            pointAt(addressAfterStart);
        }
        // A one-element array lets the listener lambda store the result.
        BackgroundLogin.Result[] result = new BackgroundLogin.Result[1];
        login.requestResultNotification(r -> result[0] = r);
        AppStart.waitFor(() -> result[0] != null);
        return result[0];
    }

    private static void submitPasswords(Activity activity, String old, String fresh, String repeated) {
        ((EditText) activity.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) activity.findViewById(R.id.newPassword)).setText(fresh);
        ((EditText) activity.findViewById(R.id.rptPassword)).setText(repeated);
        // All three fields are set before OK is clicked, so each call replaces every earlier
        // value.
        activity.findViewById(R.id.button_ok).performClick();
    }

    private static AlertDialog awaitAlert() throws Exception {
        AppStart.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; otherwise
            // the wait could end on a progress dialog.
            return d instanceof AlertDialog && !(d instanceof ProgressDialog);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ResetPasswordDialogFragment showResetDialog(FragmentActivity activity, String username) {
        ResetPasswordDialogFragment dialog = username == null ? new ResetPasswordDialogFragment() : ResetPasswordDialogFragment.newInstance(username);
        dialog.show(activity.getSupportFragmentManager(), "reset");
        // Makes the show take effect now, so the caller can use getView straight away.
        activity.getSupportFragmentManager().executePendingTransactions();
        return dialog;
    }
}
