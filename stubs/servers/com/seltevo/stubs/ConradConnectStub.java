// Stand-in for the ConradConnect cloud (it signs users in and commands their devices, so it is not
// rebuilt): an HTTP server on this machine with the OAuth and recipe endpoints that
// ConradConnectLogic calls. It approves every sign-in at once and only records recipe runs.
package com.seltevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ConradConnectStub {
    static final long LATENCY_MILLIS = 200;
    private final HttpServer server;
    private final Map<String, String> issuedCodes = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, String> recipes = new LinkedHashMap<>();
    private final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean denyAuthorization;

    public ConradConnectStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/oauth/token", this::token);
        server.createContext("/actions/do", this::actions);
        addRecipe("1", "Lights on");
        addRecipe("2", "Lights off");
        addRecipe("3", "Heating up");
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addRecipe(String id, String name) {
        recipes.put(id, name);
    }

    public synchronized void removeRecipe(String id) {
        recipes.remove(id);
    }

    /** Ids of the recipes run so far, in order. */
    public List<String> getRuns() {
        return new ArrayList<>(runs);
    }

    /** When set, the authorize page answers error=access_denied instead of a code. */
    public void setDenyAuthorization(boolean deny) {
        denyAuthorization = deny;
    }

    /**
     * Does what the phone's browser does with the authorize URL: asks this server and gives the
     * address that it redirects to.
     */
    public static String followAuthorize(String authorizeUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 302) {
                throw new IOException("authorize answered " + connection.getResponseCode());
            }
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    private synchronized void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("redirect_uri");
        if (!"GET".equals(exchange.getRequestMethod()) || redirectUri == null || !"code".equals(query.get("response_type"))) {
            send(exchange, 400, "invalid_request");
            return;
        }
        String result;
        if (denyAuthorization) {
            result = "error=access_denied";
        } else {
            String code = UUID.randomUUID().toString();
            issuedCodes.put(code, query.get("client_id") + " " + redirectUri);
            result = "code=" + code;
        }
        if (query.get("state") != null) {
            result += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
        }
        exchange.getResponseHeaders().set("Location", redirectUri + "?" + result);
        send(exchange, 302, "");
    }

    private synchronized void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grantType = form.get("grant_type");
        JSONObject reply = new JSONObject();
        try {
            if ("authorization_code".equals(grantType)
                    && (form.get("client_id") + " " + form.get("redirect_uri")).equals(issuedCodes.remove(form.get("code")))) {
                String refreshToken = UUID.randomUUID().toString();
                refreshTokens.add(refreshToken);
                reply.put("refresh_token", refreshToken);
            } else if (!("refresh_token".equals(grantType) && refreshTokens.contains(form.get("refresh_token")))) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String accessToken = UUID.randomUUID().toString();
            accessTokens.add(accessToken);
            reply.put("access_token", accessToken);
            // The reply says expires_in 3600 seconds, but the token stays in accessTokens for good
            // and actions never checks its age, so in this stub it never expires. Under OAuth 2.0,
            // expires_in is the lifetime after which the token is no longer accepted.
            reply.put("expires_in", 3600);
            reply.put("token_type", "Bearer");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, reply.toString());
    }

    private synchronized void actions(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> recipe : recipes.entrySet()) {
                    list.put(new JSONObject().put("id", recipe.getKey()).put("name", recipe.getValue()));
                }
                send(exchange, 200, list.toString());
                return;
            }
            String id = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("id");
            if (!recipes.containsKey(id)) {
                send(exchange, 404, "{\"error\":\"no such recipe\"}");
                return;
            }
            runs.add(id);
            send(exchange, 200, new JSONObject().put("id", id).put("status", "done").toString());
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\":\"bad body\"}");
        }
    }

    static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    /** Answers after a network's delay, so that the phone has drawn its screen by then. */
    static void send(HttpExchange exchange, int status, String body) throws IOException {
        try {
            Thread.sleep(LATENCY_MILLIS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
