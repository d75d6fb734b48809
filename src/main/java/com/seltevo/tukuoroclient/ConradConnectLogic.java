/*
 * Runs an OAuth authorization-code login against a ConradConnect server, then calls its recipe
 * endpoints with the bearer token it gets. requestAuth opens the browser with a random state kept
 * in the Registry. onGotAuthCode checks the returned state, getAccessToken exchanges the code, and
 * onGotAccessToken stores both tokens and fetches recipes; the main activity starts only once that
 * fetch succeeds. refreshAccessToken, getRecipes and executeRecipe read the stored tokens when
 * they are called, so they need an earlier successful exchange. All requests share one static
 * Volley queue, and the server base address is read from settings for each request.
 */
package com.seltevo.tukuoroclient;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.seltevo.common.TukuLogger;
import com.seltevo.tukuoroclient.Main.MainSwipeActivity;
import com.seltevo.tukuoroclient.settings.Registry;
import com.seltevo.tukuoroclient.settings.SettingsAccess;
import com.seltevo.tukuoroclient.utils.AlertDialogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConradConnectLogic {
    private final TukuLogger mLogger;
    private final Context mContext;
    private final Registry mReg;
    /**
     * Static, so it is shared by every instance of this class; getQueue creates it on first use.
     */
    private static RequestQueue sQueue;

    public ConradConnectLogic(Context ctx) {
        mLogger = new TukuLogger(this);
        mContext = ctx;
        mReg = new Registry(mContext);
    }

    /**
     * One queue for the whole app, so its dispatcher threads are started once and not per request.
     */
    private RequestQueue getQueue() {
        if (sQueue == null) {
            // Built on the application context, so the long-lived static queue does not keep the
            // context passed to the constructor.
            sQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return sQueue;
    }

    /**
     * Read when each request is built: the activities create this before their context is attached.
     */
    private String getDomain() {
        return new SettingsAccess(mContext).getConradConnectAddress();
    }

    public void requestAuth() {
        // The state is written before the browser opens, so onGotAuthCode can compare it when the
        // callback arrives.
        String state = UUID.randomUUID().toString();
        mReg.conradConnectAuthRequestState.write(state);

        String requestAuthUrl = getRequestAuthUrl(state);
        // With FLAG_ACTIVITY_NO_HISTORY, the browser activity launched here is not kept in the
        // back stack once the user leaves it.
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestAuthUrl)).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
    }
    private String getRequestAuthUrl(String state) {
        String getParams =
                "response_type=code&" +
                "client_id=" + mClientId + "&" +
                "redirect_uri=" + getAuthScheme() + "://www.app-callback.example/callback.jsp" + "&" +
                "scope=email";

        // The state parameter is added only when it is non-empty; requestAuth always passes a
        // fresh UUID.
        if (state != null && !state.equals("")) {
            getParams += "&" +
                    "state=" + state;
        }
        return getDomain() + "/oauth/authorize?" + getParams;
    }

    public void onGotAuthCode(Intent intent) {
        Uri uri = intent.getData();

        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        String storedState = mReg.conradConnectAuthRequestState.read();

        // A callback whose state differs from the stored one, including one with no state, returns
        // here, so no token exchange starts for it. On a match the stored state is cleared at
        // once, which makes it usable only once.
        if (storedState.equals(state)) {
            mLogger.info("got auth code");
            mReg.conradConnectAuthRequestState.write((String)null);

        }
        else {
            return;
        }

        // The error parameter is checked only after the state has matched. An error shows an alert
        // in place of the token exchange.
        String error = uri.getQueryParameter("error");
        // the server reported an error instead of an auth code
        if (error != null && !error.isEmpty()) {
            mLogger.warning("Error result from ConradConnect server: " + error);
            new AlertDialogUtils.Builder(mContext)
                    .setTitle("Server error")
                    .show();
        }
        else {
            getAccessToken(code);
        }
        return;
    }

    public void clearAuthData() {
        // Removes both tokens and any pending request state together.
        mReg.conradConnectAccessToken.write((String)null);
        mReg.conradConnectRefreshToken.write((String)null);
        mReg.conradConnectAuthRequestState.write((String)null);
    }

    private String getRequestTokenUrl() {
        // The URL has no query after "?": the token parameters travel in the POST body built by
        // getParams.
        return getDomain() + "/oauth/token?";
    }

    /**
     * Exchanges the one-time authorization code for an access and a refresh token. Its listeners
     * run on the main thread.
     */
    private void getAccessToken(final String authCode) {
        mLogger.info("getting access token...");
        RequestQueue queue = getQueue();
        String url =getRequestTokenUrl();
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                // on success response
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mLogger.info("got access token");
                        String accessToken, refreshToken;
                        try {
                            JSONObject jObject = new JSONObject(response);
                            accessToken = jObject.getString("access_token");
                            refreshToken = jObject.getString("refresh_token");
                            // expires_in and token_type are not used, but getString throws
                            // JSONException when either is missing, so such a reply is rejected
                            // like malformed JSON.
                            jObject.getString("expires_in");
                            jObject.getString("token_type");
                        }
                        catch (JSONException e) {
                            mLogger.error(e, "json error when parsing token response");
                            // On a parse failure nothing is stored and no recipes are fetched; the
                            // failure is only logged.
                            return;
                        }
                        onGotAccessToken(accessToken, refreshToken);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure is only logged and no listener is told.
                        mLogger.info("error getting access token: " + error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new Hashtable<String, String>();
                params.put("code", authCode);
                params.put("client_id", mClientId);
                params.put("client_secret", mClientSecret);
                params.put("redirect_uri", getAuthScheme() + "://www.app-callback.example/callback.jsp");
                params.put("grant_type", "authorization_code");
                return params;
            }
        };
        queue.add(stringRequest);
    }

    private void onGotAccessToken(String accessToken, String refreshToken) {
        // The tokens are written before getRecipes runs, because getRecipes reads the access token
        // from the Registry and not from these arguments.
        mReg.conradConnectAccessToken.write(accessToken);
        mReg.conradConnectRefreshToken.write(refreshToken);

        getRecipes(new GetRecipesListener() {
            @Override
            public void onGotRecipes() {
                // start the main activity
                mContext.startActivity(MainSwipeActivity.getLoginSuccessfulIntent(mContext));
            }

            @Override
            public void onError(Exception e) {
                mLogger.error(e, "failed to get recipes from ConradConnect");
            }
        });
    }

    public interface GetRecipesListener {
        void onGotRecipes();
        void onError(Exception e);
    }

    /**
     * Used for the redirect_uri in both the authorize URL and the token request, which keeps the
     * two values identical.
     */
    public static String getAuthScheme() {
        return "seltevo";
    }

    /**
     * Gets a new access token with the stored refresh token and keeps the refresh token as it is.
     * A reply without an access token is reported to onError.
     */
    public void refreshAccessToken(RefreshAccessTokenListener listener) {
        mLogger.info("refreshing access token...");
        RequestQueue queue = getQueue();
        String url =getRequestTokenUrl();
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                // on success response
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mLogger.info("refreshed access token");
                        String accessToken;
                        try {
                            JSONObject jObject = new JSONObject(response);
                            accessToken = jObject.getString("access_token");
                        }
                        catch (JSONException e) {
                            mLogger.error(e, "json error when parsing token response");
                            listener.onError(e);
                            return;
                        }
                        // The new access token is stored before onSuccess, so the listener reads
                        // the refreshed value from the Registry.
                        mReg.conradConnectAccessToken.write(accessToken);
                        listener.onSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mLogger.error(error, "error refreshing access token");
                        listener.onError(error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new Hashtable<String, String>();
                // The refresh token is read when Volley builds the request body, not when
                // refreshAccessToken is called.
                params.put("refresh_token", mReg.conradConnectRefreshToken.read());
                params.put("client_id", mClientId);
                params.put("client_secret", mClientSecret);
                params.put("grant_type", "refresh_token");
                return params;
            }
        };
        queue.add(stringRequest);
    }
    public interface RefreshAccessTokenListener {
        void onSuccess();
        void onError(Exception e);
    }

    public void getRecipes(final GetRecipesListener listener) {
        // The token is read once, when the call is made, and every getHeaders call for this
        // request reuses that value.
        final String accessToken = mReg.conradConnectAccessToken.read();

        RequestQueue queue = getQueue();
        // The same path serves both calls: GET here lists the recipes, while POST in executeRecipe
        // runs one.
        String url =getDomain() + "/actions/do";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                // on success response
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // first parse the response so we can handle an error before proceding to the
                        // success listener
                        ArrayList<Recipe> recipes = new ArrayList<Recipe>();
                        try {
                            // The reply must be a JSON array of objects with id and name. Example:
                            // [{"id":"7","name":"Lights"}] gives one Recipe("7","Lights"). A
                            // missing id or name rejects the whole reply, and the Registry keeps
                            // whatever list it held before.
                            JSONArray jArray = new JSONArray(response);
                            for (int i = 0; i < jArray.length(); ++i){
                                JSONObject jRecipe = (JSONObject)jArray.get(i);
                                String id = jRecipe.getString("id");
                                String name = jRecipe.getString("name");
                                recipes.add(new Recipe(id, name));
                            }
                        }
                        catch (JSONException e) {
                            mLogger.error(e, "error deserializing json");
                            listener.onError(e);
                            return;
                        }
                        // The list is stored before onGotRecipes, so the listener can read it from
                        // the Registry.
                        mReg.conradConnectRecipes.write(recipes);

                        listener.onGotRecipes();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mLogger.error(error, "error getting recipes");
                        listener.onError(error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                // super's headers are copied into a new map before Authorization is added.
                Map<String, String> newHeaders = new HashMap<String, String>(headers);
                newHeaders.put("Authorization", "Bearer " + accessToken);
                return newHeaders;
            }
        };
        queue.add(stringRequest);
    }

    // callbacks for executeRecipe
    public interface ExecuteRecipeListener {
        void onSuccess(String recipeId);
        void onError(String error);
    }

    /**
     * Sends {"id": id} as a UTF-8 JSON POST. Example: id "7" gives the body {"id":"7"}. The reply
     * body is only logged; any success response calls onSuccess with the same id.
     */
    public void executeRecipe(final String id, final ExecuteRecipeListener listener) {
        mLogger.info("executing recipe " + id);
        final String accessToken = mReg.conradConnectAccessToken.read();

        RequestQueue queue = getQueue();
        String url =getDomain() + "/actions/do";
        final JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("id", id);
        }
        catch (JSONException e) {
            mLogger.error(e, "Error creating request body");
            listener.onError(e.getMessage());
            return;
        }
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                // on success response
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mLogger.info("execute recipe response: " + response);
                        listener.onSuccess(id);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mLogger.error(error, "execute recipe error");
                        // The listener receives only the message text, and getMessage can be null.
                        listener.onError(error.getMessage());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // This map is built from scratch, so Authorization is the only header set here.
                Map<String,String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + accessToken);

                return params;
            }
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] body = null;
                try {
                    body = jsonBody.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    mLogger.error("Failed to encode json string to bytes when executing recipe");
                }

                return body;
            }

        };
        queue.add(stringRequest);
    }

    /**
     * The client id goes in the authorize URL and in both token requests; the secret is sent only
     * in the token requests.
     */
    private static final String mClientId = "YOUR_CLIENT_ID";
    private static final String mClientSecret = "YOUR_CLIENT_SECRET";

}
