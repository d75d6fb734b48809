/*
 * Declares the client's operations against the remote service: login and authentication, user
 * creation and registration, password reset and change, fetching layouts and queries, submitting
 * user input, downloading speech files and immediate parsing. Every operation except getSpeechFile
 * returns void and reports through a listener, and most listeners have a result callback and an
 * error callback. Nested data classes carry the submitted input, query results and speech file
 * entries.
 */
package com.seltevo.tukuoroclient.TukuProxy;

import com.alexgilleran.icesoap.exception.SOAPException;
import com.seltevo.tukuoroclient.ResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public interface TukuServiceProxy {
    void ResetPassword(String username, ResetPasswordListener listener);

    /**
     * Has no result value, so success is signalled by the call to OnSuccess alone.
     */
    public static interface ResetPasswordListener {
        public void OnSuccess();

        public void OnError(Exception ex);
    }

    public void SubmitUserInputForLayout(final String username, final String layoutId, final ArrayList<UserInputItem> inputDetails,
                                         final String sttLang, final SubmitUserInputForLayoutListener listener);

    public static interface SubmitUserInputForLayoutListener {
        public void OnResult(boolean success);

        public void OnError(Exception ex);
    }

    public void ChangePassword(String userName, String currentPassword, String newPassword,
                               ChangePasswordListener changePasswordListener);

    public static interface ChangePasswordListener {
        public void OnResult(boolean success);

        public void OnError(Exception ex);
    }

    public void RegisterNewUser(String newUserName, String password, String authUri,
                                final RegisterNewUserListener registerNewUserListener);

    public static interface RegisterNewUserListener {
        public void OnResult(boolean success);

        public void OnError(Exception ex);
    }

    /**
     * Stores the given byte array and update time as they are passed in, without copying the
     * array.
     */
    public static class SpeechCacheEntry {
        public final byte[] file;
        public final long updateTime;

        public SpeechCacheEntry(byte[] file, long updateTime) {
            this.file = file;
            this.updateTime = updateTime;
        }
    }

    /**
     * The only blocking member: it returns the entry directly and reports failure by throwing
     * SOAPException instead of through a listener.
     */
    public SpeechCacheEntry getSpeechFile(String label, Locale locale) throws SOAPException;

    public void GetLayoutsForUser(String username, GetLayoutsForUserListener listener);

    /**
     * Reuses GetLayoutsForUserListener, so queries arrive as FieldsLayout lists in the same way as
     * layouts do.
     */
    public void GetQueriesForUser(String userName,
                                  GetLayoutsForUserListener getLayoutsForUserListener);

    public void Login(String username, String password, String appVersion, String os,
                      String deviceType, final LoginListener loginListener);

    public static interface GetLayoutsForUserListener {
        public void OnResult(ArrayList<FieldsLayout> layouts);

        public void OnError(Exception ex);
    }

    public static enum LoginReply {
        None,
        Failed,
        Success,
        RequireAuthentication,
        RequireAuthenticationSandBox,
        LicenseExpired,
        UnknownError
    }

    public static interface LoginListener {
        public void OnResult(LoginReply result);

        public void OnError(Exception ex);
    }

    public void CompleteAuthentication(String username, String authenticationUri, final CompleteAuthenticationListener listener);

    public static enum CompleteAuthenticationReply {
        None,
        Failed,
        Success,
        UnknownError
    }

    public static interface CompleteAuthenticationListener {
        public void OnResult(CompleteAuthenticationReply result);

        public void OnError(Exception ex);
    }

    /**
     * Although it is declared without static, a class that is a member of an interface is
     * implicitly public and static, so it can be created without an outer instance.
     */
    public class UserInputItem {
        public String Key;
        public String[] Values;

        public UserInputItem(String key, String[] values) {
            this.Key = key;
            // A null values array becomes an empty array, so new UserInputItem("Name", null) has
            // zero values instead of null.
            this.Values = values == null ? new String[0] : values;
        }

        /**
         * Leaves both Key and Values null.
         */
        public UserInputItem() {
        }
    }

    public void SubmitUserInput(String username, String message, SubmitUserInfoListener listener);

    public void SubmitUserInputDetails(String username, ArrayList<UserInputItem> inputDetails,
                                       SubmitUserInfoListener listener);

    public static interface SubmitUserInfoListener {
        public void OnResult(SubmitUserInputReply result);

        public void OnError(Exception ex);
    }

    public static enum SubmitUserInputReply {
        Success,
        ParsingError,
        UnknownError
    }

    public void CreateNewUser(String name, String email, String sfLogin, String sfPassword,
                              CreateNewUserListener listener);

    public static interface CreateNewUserListener {
        // Returns true if user created successfully.
        public void OnResult(boolean result);

        public void OnError(Exception ex);
    }

    /**
     * Pairs one field name with its value and the locale the value belongs to.
     */
    public static class QueryFieldResult {
        public String FieldName;
        public String FieldValue;
        public Locale locale;

        public QueryFieldResult(String fieldName, String fieldValue, Locale locale) {
            FieldName = fieldName;
            FieldValue = fieldValue;
            this.locale = locale;
        }
    }

    public static class QueryResults {
        /**
         * This field has no initial value, so it stays null until it is assigned.
         */
        public List<QueryFieldResult> Fields;
    }

    /**
     * Its callbacks begin with a lower-case letter, unlike the callbacks of the other listeners in
     * this interface.
     */
    public static interface SubmitUserInputForQueryListener {
        public void onSuccess(QueryResults results);

        public void onError(Exception e);
    }

    public void SubmitUserInputForQuery(String username, String queryId,
                                        ArrayList<UserInputItem> inputDetails,
                                        SubmitUserInputForQueryListener submitUserInputForQueryListener);

    /**
     * Reports its outcome through a ResultListener of String rather than through a nested
     * listener.
     */
    void parseImmediateSingle(String[] userValues, String[] possibleValues, String deviceUniqueId,
                              ResultListener<String> resultListener);
}
