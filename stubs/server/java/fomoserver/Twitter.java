// Stand-in for Twitter as the app's twitter4j 4.0.7 uses it (sign-in service can't be had): OAuth 1.0a
// request token, authorize/authenticate redirect, access token, and statuses/update.json. twitter4j is
// pointed here by its system properties twitter4j.oauth.requestTokenURL, .authorizationURL,
// .authenticationURL, .accessTokenURL and twitter4j.restBaseURL (under <server>/twitter/).
// Signatures are not checked; tokens are.
package fomoserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Twitter {

    static final String PREFIX = "/twitter/";
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final String DEFAULT_SCREEN_NAME = "fomo_tester";
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final class Grant {
        String token, secret, callback, verifier, screenName;
        long userId;
    }

    private final Map<String, Grant> requestTokens = new HashMap<String, Grant>();
    private final Map<String, Grant> accessTokens = new HashMap<String, Grant>();
    private final Map<String, Long> userIds = new HashMap<String, Long>();
    private final List<String[]> statuses = new ArrayList<String[]>(); // {screenName, text}
    private long nextStatusId = 1000000000000000000L;

    synchronized List<String> tweets() {
        List<String> out = new ArrayList<String>();
        for (String[] s : statuses) out.add(s[0] + ": " + s[1]);
        return out;
    }

    synchronized void handle(FomoServer.Exchange x) {
        String route = x.method + " " + x.path.substring(PREFIX.length());
        Map<String, String> params = params(x);
        if (route.equals("POST oauth/request_token")) {
            Grant g = new Grant();
            g.token = Store.random(ALNUM, 27);
            g.secret = Store.random(ALNUM, 32);
            g.callback = params.containsKey("oauth_callback") ? params.get("oauth_callback") : "oob";
            requestTokens.put(g.token, g);
            form(x, 200, "oauth_token=" + g.token + "&oauth_token_secret=" + g.secret + "&oauth_callback_confirmed=true");
        } else if (route.equals("GET oauth/authorize") || route.equals("GET oauth/authenticate")) {
            Grant g = requestTokens.get(x.param("oauth_token"));
            if (g == null) {
                x.send(401, "text/plain; charset=utf-8", "This request token is invalid or has expired.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = x.param("screen_name");
            // The grant goes straight to the screen_name query parameter, or to a default name,
            // with no sign-in page or password. Twitter instead asks the user to log in and
            // approve the app.
            g.screenName = name == null || name.isEmpty() ? DEFAULT_SCREEN_NAME : name;
            g.verifier = Store.random(ALNUM, 32);
            if (g.callback.equals("oob")) {
                x.send(200, "text/plain; charset=utf-8", ("PIN: " + g.verifier).getBytes(StandardCharsets.UTF_8));
            } else {
                String sep = g.callback.contains("?") ? "&" : "?";
                x.responseHeaders.put("Location", g.callback + sep + "oauth_token=" + g.token + "&oauth_verifier=" + g.verifier);
                x.send(302, "text/plain; charset=utf-8", new byte[0]);
            }
        } else if (route.equals("POST oauth/access_token")) {
            Grant g = requestTokens.get(params.get("oauth_token"));
            if (g == null || g.verifier == null || !g.verifier.equals(params.get("oauth_verifier"))) {
                form(x, 401, "Invalid request token or verifier.");
                return;
            }
            requestTokens.remove(g.token);
            Grant a = new Grant();
            a.screenName = g.screenName;
            a.userId = userId(g.screenName);
            a.token = a.userId + "-" + Store.random(ALNUM, 40);
            a.secret = Store.random(ALNUM, 45);
            accessTokens.put(a.token, a);
            form(x, 200, "oauth_token=" + a.token + "&oauth_token_secret=" + a.secret
                    + "&user_id=" + a.userId + "&screen_name=" + a.screenName);
        } else if (route.equals("POST 1.1/statuses/update.json")) {
            Grant a = accessTokens.get(params.get("oauth_token"));
            String text = params.get("status");
            if (a == null) {
                twitterError(x, 401, 89, "Invalid or expired token.");
            } else if (text == null || text.isEmpty()) {
                twitterError(x, 403, 170, "Missing required parameter: status.");
            } else if (text.codePointCount(0, text.length()) > 280) {
                twitterError(x, 403, 186, "Tweet needs to be a bit shorter.");
            } else {
                for (String[] s : statuses) {
                    if (s[0].equals(a.screenName) && s[1].equals(text)) {
                        twitterError(x, 403, 187, "Status is a duplicate.");
                        return;
                    }
                }
                statuses.add(new String[] {a.screenName, text});
                x.json(200, status(++nextStatusId, text, a));
            }
        } else {
            twitterError(x, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private long userId(String screenName) {
        Long id = userIds.get(screenName);
        if (id == null) {
            id = 700000000L + userIds.size() + 1;
            userIds.put(screenName, id);
        }
        return id;
    }

    private static JsonObject status(long id, String text, Grant a) {
        String now = twitterDate(new Date());
        // Follower, friend and status counts are fixed at 0, 0 and 1 in this stub, while Twitter
        // returns the account's real counts. The source is also a fixed plain string, not
        // Twitter's HTML link.
        JsonObject user = Json.obj("id", a.userId, "id_str", String.valueOf(a.userId), "name", a.screenName,
                "screen_name", a.screenName, "created_at", now, "followers_count", 0, "friends_count", 0,
                "statuses_count", 1, "lang", "en", "protected", false, "verified", false);
        return Json.obj("created_at", now, "id", id, "id_str", String.valueOf(id), "text", text, "full_text", text,
                "source", "FOMO", "truncated", false, "favorited", false, "retweeted", false,
                "retweet_count", 0, "favorite_count", 0, "lang", "en", "user", user);
    }

    private static String twitterDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static void twitterError(FomoServer.Exchange x, int status, int code, String message) {
        JsonObject error = Json.obj("code", code, "message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        x.json(status, Json.obj("errors", errors));
    }

    private static void form(FomoServer.Exchange x, int status, String body) {
        x.send(status, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    /** OAuth parameters from the Authorization header, then query and form-body parameters. */
    private static Map<String, String> params(FomoServer.Exchange x) {
        Map<String, String> p = new HashMap<String, String>();
        String auth = x.header("authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(auth);
            while (m.find()) p.put(m.group(1), FomoServer.decode(m.group(2), false));
        }
        String form = new String(x.body, StandardCharsets.ISO_8859_1);
        for (String text : new String[] {x.query, form}) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(FomoServer.decode(pair.substring(0, eq), true), FomoServer.decode(pair.substring(eq + 1), true));
            }
        }
        return p;
    }
}
