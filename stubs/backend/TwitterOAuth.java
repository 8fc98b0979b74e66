// Stand-in for Twitter's OAuth endpoints, which cannot be reached here: served by
// the backend stand-in for twitter4j's sign-in.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend (see BackendServer): Twitter's OAuth 1.0a
 * endpoints, as twitter4j calls them when its oauth URLs point at this server.
 * - POST /oauth/request_token (oauth_callback): a request token and its secret.
 * - GET /oauth/authorize or /oauth/authenticate?oauth_token=...: the user grants access at
 *   once; a redirect to the callback with oauth_token and a fresh oauth_verifier.
 * - POST /oauth/access_token (oauth_token, oauth_verifier): an access token, its secret,
 *   user_id and screen_name, once per verifier.
 * Parameters are read from the Authorization header and the form alike; signatures are not
 * checked.
 */
class TwitterOAuth implements HttpHandler {

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, String>> tokens = new HashMap<String, Map<String, String>>();
    private int next = 1;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Form form = Form.parse(exchange);
        Map<String, String> params = Form.parseOAuthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
        params.putAll(form.fields);
        String path = exchange.getRequestURI().getPath();
        String answer = null;
        String redirect = null;
        synchronized (this) {
            String token = params.get("oauth_token");
            Map<String, String> record = token == null ? null : tokens.get(token);
            boolean requestToken = record != null && "request".equals(record.get("kind"));
            if (path.equals("/oauth/request_token")) {
                String callback = params.get("oauth_callback");
                token = "rt" + (next++) + randomHex();
                record = token("request");
                record.put("callback", callback == null || callback.isEmpty() ? "oob" : callback);
                tokens.put(token, record);
                answer = "oauth_token=" + token + "&oauth_token_secret=" + record.get("secret") + "&oauth_callback_confirmed=true";
            } else if ((path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) && requestToken) {
                String verifier = randomHex();
                record.put("verifier", verifier);
                String callback = record.get("callback");
                if (callback.equals("oob"))
                    answer = "PIN: " + verifier;
                else
                    redirect = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + encode(token)
                            + "&oauth_verifier=" + encode(verifier);
            } else if (path.equals("/oauth/access_token") && requestToken && record.get("verifier") != null
                    && record.get("verifier").equals(params.get("oauth_verifier"))) {
                tokens.remove(token);
                String userId = String.valueOf(10000 + next++);
                Map<String, String> access = token("access");
                access.put("user_id", userId);
                access.put("screen_name", "twitter_user" + userId);
                String accessToken = userId + "-" + randomHex();
                tokens.put(accessToken, access);
                answer = "oauth_token=" + accessToken + "&oauth_token_secret=" + access.get("secret")
                        + "&user_id=" + userId + "&screen_name=" + access.get("screen_name");
            }
        }
        if (redirect != null) {
            exchange.getResponseHeaders().set("Location", redirect);
            BackendServer.send(exchange, 302, "text/plain", "Redirecting".getBytes(StandardCharsets.UTF_8));
        } else if (answer != null) {
            BackendServer.send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } else {
            BackendServer.send(exchange, 401, "text/plain", "Invalid or expired token".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A copy of an access token issued here (secret, user_id, screen_name), or null. */
    synchronized Map<String, String> access(String token) {
        Map<String, String> record = tokens.get(token);
        return record == null || !"access".equals(record.get("kind")) ? null : new LinkedHashMap<String, String>(record);
    }

    private Map<String, String> token(String kind) {
        return BackendServer.strings("kind", kind, "secret", randomHex());
    }

    private String randomHex() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
