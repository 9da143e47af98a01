// Stand-in web API server for the FOMO app (the real service can't be had): the routes under
// /khloud/fomoapi/ra/ and the device-status route under /api/ra/, as the app's WebControllerBase and
// LocationChangeBroadcastReceiver call them (contract: shared/docs/server-api.md).
package fomoserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api {

    static final String PREFIX = "/khloud/fomoapi/ra/";
    static final String STATUS_PREFIX = "/api/ra/";
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String ID = "([^/]+)";
    private static final double NEAREST_PLACE_MAX_KM = 250;
    private static final double DEPRECATED_INDEX_RADIUS_KM = 80.47; // 50 miles
    private static final long RESET_TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;
    private static final String RESET_LINK = "http://fomoapp.example/resetpassword?t=%s&i=%d";

    /** A refusal: answered with this status and a fomo-error header carrying the message. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private interface Handler {
        JsonElement handle(Call c);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /** One request being answered: the exchange, the path match and the caller named by fomo-token. */
    private final class Call {
        final FomoServer.Exchange x;
        Matcher m;
        Store.Device device;
        Store.User user;

        Call(FomoServer.Exchange x) {
            this.x = x;
        }

        String header(String name) {
            String v = x.header(name);
            return v == null ? null : v.trim();
        }

        long id(int group, String notFound) {
            try {
                return Long.parseLong(m.group(group));
            } catch (NumberFormatException e) {
                throw new Failure(404, notFound);
            }
        }

        JsonObject body() {
            JsonObject o = Json.parseObject(x.body);
            if (o == null) throw new Failure(400, "The request could not be read.");
            return o;
        }

        Store.User requireUser() {
            if (user == null) throw new Failure(401, "Please log in first.");
            return user;
        }
    }

    private final Store store;
    private final List<Route> routes = new ArrayList<Route>();

    Api(Store store) {
        this.store = store;
        // literal paths before the ones with ids
        route("GET", "Device/localeForPostalCode.json", this::localeForPostalCode);
        route("GET", "Device/localeForGeoCoordinates.json", this::localeForCoordinates);
        route("GET", "Device/s3Token.json", this::s3Token);
        route("POST", "Device/Device/logIn.json", this::logIn);
        route("GET", "User/lookup.json", this::emailLookup);
        route("GET", "User/forgotEmail.json", this::forgotPassword);
        route("POST", "User.json", this::createUser);
        route("PUT", "User/" + ID + "/resetPassword.json", this::resetPassword);
        route("PUT", "User/" + ID + "/applyImage.json", this::applyImage);
        route("GET", "User/" + ID + "/pings.json", this::userPings);
        route("GET", "User/" + ID + "/socialAccounts.json", this::userSocialAccounts);
        route("GET", "User/" + ID + ".json", this::getUser);
        route("PUT", "User/" + ID + ".json", this::updateUser);
        route("GET", "SocialAccountType/index.json", this::socialAccountTypes);
        route("GET", "SocialAccount/index.json", this::socialAccountIndex);
        route("POST", "SocialAccount.json", this::createSocialAccount);
        route("GET", "SocialAccount/" + ID + "/tap.json", this::socialAccountTap);
        route("PUT", "SocialAccount/" + ID + ".json", this::updateSocialAccount);
        route("DELETE", "SocialAccount/" + ID + ".json", this::deleteSocialAccount);
        route("GET", "PingType/index.json", this::pingTypes);
        route("GET", "Ping/index.json", this::pingIndex);
        route("GET", "Ping/scan.json", this::pingScan);
        route("GET", "Ping/" + ID + "/(echoUponArrivalAttempt|asmi|asmt|asli|aslt|assi|aspi).json", this::pingAnalytics);
        route("GET", "Ping/" + ID + ".bplist", this::pingForBarcodeInPath);
        route("GET", "Ping/" + ID + ".json", this::getPing);
        route("POST", "Echo.json", this::createEcho);
        route("GET", "Echo/index.json", this::echoIndex);
        route("GET", "Echo/" + ID + "/redeem.json", this::redeemEcho);
        route("GET", "Echo/" + ID + "/viewContent.json", this::viewContent);
        route("DELETE", "Echo/" + ID + ".json", this::deleteEcho);
        route("GET", "UserConnection/index.json", this::connectionIndex);
        route("PUT", "UserConnection/" + ID + ".json", this::updateConnection);
        route("DELETE", "UserConnection/" + ID + ".json", this::deleteConnection);
        route("GET", "FOMOBeacon/userEnteredRange.json", this::beaconEntered);
        route("GET", "FOMOBeacon/userExitedRange.json", this::beaconExited);
        routes.add(new Route("GET", Pattern.compile(Pattern.quote(STATUS_PREFIX + "Device/") + ID
                + Pattern.quote("/status.bplist")), this::deviceStatus));
    }

    private void route(String method, String path, Handler h) {
        // path: literal text with ID groups; quote everything else
        StringBuilder re = new StringBuilder(Pattern.quote(PREFIX));
        for (String part : path.split("(?=\\()|(?<=\\))")) {
            re.append(part.startsWith("(") ? part : Pattern.quote(part));
        }
        routes.add(new Route(method, Pattern.compile(re.toString()), h));
    }

    /** Answers one request whose path starts with PREFIX or STATUS_PREFIX. */
    void handle(FomoServer.Exchange x) {
        synchronized (store) {
            try {
                Call c = new Call(x);
                String token = c.header("fomo-token");
                if (token != null && !token.isEmpty()) {
                    c.device = store.deviceByToken(token);
                    if (c.device == null) throw new Failure(401, "Your session has expired. Please log in again.");
                    c.user = store.users.get(c.device.userId);
                }
                boolean pathKnown = false;
                for (Route r : routes) {
                    Matcher m = r.pattern.matcher(x.path);
                    if (!m.matches()) continue;
                    pathKnown = true;
                    if (!r.method.equals(x.method)) continue;
                    c.m = m;
                    x.json(200, r.handler.handle(c));
                    return;
                }
                throw pathKnown ? new Failure(405, "This action is not supported.") : new Failure(404, "Not found.");
            } catch (Failure f) {
                x.error(f.status, f.getMessage());
            }
        }
    }

    // ------------------------------------------------------------------ locale

    private JsonElement localeForPostalCode(Call c) {
        String code = c.header("fomo-postalcode");
        if (code == null || code.isEmpty()) throw new Failure(400, "Please enter a postal code.");
        String wanted = normalizePostalCode(code);
        String shortForm = wanted.contains("-") ? wanted.substring(0, wanted.indexOf('-')) : null;
        JsonObject fallback = null;
        for (JsonObject g : store.gazetteer) {
            String known = normalizePostalCode(Json.str(g, "postalCode"));
            if (known.equals(wanted)) return locale(g);
            if (known.equals(shortForm)) fallback = g;
        }
        if (fallback != null) return locale(fallback);
        throw new Failure(404, "We could not find that postal code.");
    }

    private static String normalizePostalCode(String s) {
        return s.trim().toUpperCase().replace(" ", "");
    }

    private JsonElement localeForCoordinates(Call c) {
        Double lat = Json.number(c.header("fomo-lat")), lon = Json.number(c.header("fomo-lon"));
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            throw new Failure(400, "Your location could not be read.");
        }
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonObject g : store.gazetteer) {
            double km = distanceKm(lat, lon, Json.dbl(g, "latitude"), Json.dbl(g, "longitude"));
            if (km < bestKm) {
                bestKm = km;
                best = g;
            }
        }
        if (best == null || bestKm > NEAREST_PLACE_MAX_KM) throw new Failure(404, "We could not find a place near you.");
        return locale(best);
    }

    private static JsonObject locale(JsonObject g) {
        return Json.obj("city", Json.str(g, "city"), "state", Json.str(g, "state"), "country", Json.str(g, "country"));
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------ accounts

    private JsonElement emailLookup(Call c) {
        String email = c.header("fomo-email");
        if (email == null || email.isEmpty()) throw new Failure(400, "Please enter an e-mail address.");
        return Json.obj("available", store.userByEmail(email) == null);
    }

    private JsonElement logIn(Call c) {
        JsonObject body = c.body();
        String email = Json.str(body, "username");
        if (email == null) email = Json.str(body, "email");
        String password = Json.str(body, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new Failure(400, "Please enter your e-mail address and password.");
        }
        Store.User u = store.userByEmail(email);
        if (u == null || !Store.hash(password).equals(u.passwordHash)) {
            throw new Failure(401, "Invalid e-mail address or password.");
        }
        return store.device(openDevice(c, u, Json.str(body, "pushToken")));
    }

    private JsonElement createUser(Call c) {
        JsonObject body = c.body();
        String email = Json.str(body, "email");
        if (email == null || email.trim().isEmpty()) throw new Failure(400, "Please enter a valid e-mail address.");
        if (Json.str(body, "password") == null) throw new Failure(400, "Your password must be at least 4 characters long.");
        Store.User u = new Store.User();
        u.id = store.newId();
        u.profile.addProperty("isPro", false);
        u.profile.addProperty("isProExtended", false);
        u.profile.addProperty("isProUnlimited", false);
        u.profile.addProperty("isFemale", false);
        u.profile.addProperty("isMale", true);
        u.profile.addProperty("time", Json.date(new Date()));
        applyProfile(u, body);
        store.users.put(u.id, u);
        return store.device(openDevice(c, u, Json.str(body, "pushToken")));
    }

    /** A session for the user on the calling device (by fomo-kha-udid), with a fresh unique token. */
    private Store.Device openDevice(Call c, Store.User u, String pushToken) {
        String udid = c.header("fomo-kha-udid");
        if (udid == null || udid.isEmpty() || udid.equals("null")) udid = "";
        Store.Device d = null;
        if (!udid.isEmpty()) {
            for (Store.Device x : store.devices.values()) {
                if (x.userId == u.id && x.udid.equals(udid)) d = x;
            }
        }
        if (d == null) {
            d = new Store.Device();
            d.id = store.newId();
            d.userId = u.id;
            d.udid = udid;
            store.devices.put(d.id, d);
        }
        String token;
        do {
            token = Store.token();
        } while (store.deviceByToken(token) != null);
        d.token = token;
        if (pushToken != null && !pushToken.isEmpty()) {
            d.pushToken = pushToken;
            u.profile.addProperty("uaPushUdid", pushToken);
        }
        return d;
    }

    /** Copies the profile keys the app sends (sign-up, profile update, locale object) onto the user. */
    private void applyProfile(Store.User u, JsonObject body) {
        for (String key : new String[] {"name", "city", "state", "country"}) {
            String v = Json.str(body, key);
            if (v != null) u.profile.addProperty(key, v.trim());
        }
        String email = Json.str(body, "email");
        if (email != null) {
            email = email.trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "Please enter a valid e-mail address.");
            Store.User other = store.userByEmail(email);
            if (other != null && other != u) throw new Failure(409, "That e-mail address is already in use.");
            u.profile.addProperty("email", email);
        }
        String password = Json.str(body, "password");
        if (password != null) {
            if (password.length() < 4) throw new Failure(400, "Your password must be at least 4 characters long.");
            u.passwordHash = Store.hash(password);
        }
        if (Json.has(body, "dob")) {
            Date dob = Json.parseDate(Json.str(body, "dob"));
            if (dob == null) throw new Failure(400, "Please enter a valid date of birth.");
            u.profile.addProperty("dob", Json.date(dob));
        }
        Boolean female = Json.bool(body, "isFemale"), male = Json.bool(body, "isMale");
        if (female == null && male != null) female = !male;
        if (female != null) {
            u.profile.addProperty("isFemale", female);
            u.profile.addProperty("isMale", !female);
        }
        String facebook = Json.str(body, "username");
        if (facebook == null) facebook = Json.str(body, "facebookUsername");
        if (facebook != null) u.profile.addProperty("facebookUsername", facebook.trim());
        for (String key : new String[] {"defaultLatitude", "defaultLongitude"}) {
            Double v = Json.dbl(body, key);
            if (v != null) u.profile.addProperty(key, v);
        }
        Boolean sonar = Json.bool(body, "isSonarOn");
        if (sonar != null) u.sonarOn = sonar;
    }

    private JsonElement updateUser(Call c) {
        long id = c.id(1, "That user could not be found.");
        Store.User u = store.users.get(id);
        if (u == null) throw new Failure(404, "That user could not be found.");
        JsonObject body = c.body();
        if (c.user == null) {
            // the sonar switch may come without a token (its controller can be built without one); it may only carry isSonarOn
            Boolean sonar = Json.bool(body, "isSonarOn");
            if (sonar == null || body.size() != 1) throw new Failure(401, "Please log in first.");
            u.sonarOn = sonar;
            store.record("sonar:" + id);
            return Json.obj("id", id, "isSonarOn", sonar);
        }
        if (c.user != u) throw new Failure(403, "You can only change your own profile.");
        applyProfile(u, body);
        if (Json.bool(body, "isSonarOn") != null) store.record("sonar:" + id);
        return store.privateUser(u);
    }

    private JsonElement forgotPassword(Call c) {
        String email = c.header("fomo-email");
        if (email == null || email.isEmpty()) throw new Failure(400, "Please enter your e-mail address.");
        Store.User u = store.userByEmail(email);
        if (u == null) return Json.obj("success", false);
        u.resetToken = Store.token();
        u.resetExpires = System.currentTimeMillis() + RESET_TOKEN_LIFETIME_MS;
        String link = String.format(RESET_LINK, u.resetToken, u.id);
        store.resetLinks.add(link);
        System.out.println("fomoserver: password reset e-mail to " + Json.str(u.profile, "email") + ": " + link);
        return Json.obj("success", true);
    }

    private JsonElement resetPassword(Call c) {
        String invalid = "This password reset link is invalid or has expired.";
        long id = c.id(1, invalid);
        Store.User u = store.users.get(id);
        String token = c.header("fomo-tokenForPasswordReset");
        if (u == null || u.resetToken == null || !u.resetToken.equals(token)
                || System.currentTimeMillis() > u.resetExpires) {
            throw new Failure(400, invalid);
        }
        String password = Json.str(c.body(), "password");
        if (password == null || password.length() < 4) throw new Failure(400, "Your password must be at least 4 characters long.");
        u.passwordHash = Store.hash(password);
        u.resetToken = null;
        return store.device(openDevice(c, u, null));
    }

    private JsonElement applyImage(Call c) {
        Store.User me = c.requireUser();
        long id = c.id(1, "That user could not be found.");
        if (me.id != id) throw new Failure(403, "You can only change your own picture.");
        byte[] image = imageBytes(c.x);
        String ext;
        if (image.length > 8 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') ext = ".png";
        else if (image.length > 3 && (image[0] & 0xff) == 0xFF && (image[1] & 0xff) == 0xD8) ext = ".jpg";
        else throw new Failure(415, "Please send a PNG or JPEG image.");
        String name = "user-" + me.id + "-" + (++me.imageCount) + ext;
        store.uploadedImages.put(name, image);
        me.profile.addProperty("stringURLForImage", store.base + "/images/" + name);
        return store.privateUser(me);
    }

    /** The raw body, or the first part of a multipart body. */
    private static byte[] imageBytes(FomoServer.Exchange x) {
        String type = x.header("content-type");
        byte[] body = x.body;
        if (type != null && type.toLowerCase().startsWith("multipart/") && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int start = text.indexOf("--" + boundary);
            int head = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
            int end = head < 0 ? -1 : text.indexOf("\r\n--" + boundary, head + 4);
            if (end < 0) return new byte[0];
            return text.substring(head + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        }
        return body;
    }

    private JsonElement getUser(Call c) {
        Store.User u = store.users.get(c.id(1, "That user could not be found."));
        if (u == null) throw new Failure(404, "That user could not be found.");
        return u == c.user ? store.privateUser(u) : store.publicUser(u);
    }

    private JsonElement userPings(Call c) {
        long id = c.id(1, "That user could not be found.");
        if (!store.users.containsKey(id)) throw new Failure(404, "That user could not be found.");
        List<JsonElement> out = new ArrayList<JsonElement>();
        Date now = new Date();
        for (Store.Ping p : store.pings.values()) if (p.ownerId == id && store.running(p, now)) out.add(store.ping(p));
        return Json.array(out);
    }

    private JsonElement userSocialAccounts(Call c) {
        long id = c.id(1, "That user could not be found.");
        if (!store.users.containsKey(id)) throw new Failure(404, "That user could not be found.");
        return store.sharedAccounts(id);
    }

    private JsonElement s3Token(Call c) {
        Store.User u = c.user;
        String token = c.header("token");
        if (u == null && token != null && !token.isEmpty()) {
            Store.Device d = store.deviceByToken(token);
            if (d != null) u = store.users.get(d.userId);
        }
        if (u == null) throw new Failure(401, "Please log in first.");
        JsonObject grant = Json.obj(
                "accessKeyId", "ASIA" + Store.random("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16),
                "secretAccessKey", Store.random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", 40),
                "sessionToken", Store.random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", 120),
                "expiration", new Date(System.currentTimeMillis() + 3600 * 1000L));
        store.s3Grants.add(grant);
        return grant;
    }

    // ------------------------------------------------------------------ social accounts

    private JsonElement socialAccountTypes(Call c) {
        return Json.array(store.socialTypes.values());
    }

    private JsonElement socialAccountIndex(Call c) {
        Store.User me = c.requireUser();
        List<JsonElement> out = new ArrayList<JsonElement>();
        for (Store.Social s : store.socials.values()) if (s.userId == me.id) out.add(store.social(s));
        return Json.array(out);
    }

    private JsonElement createSocialAccount(Call c) {
        Store.User me = c.requireUser();
        JsonObject body = c.body();
        JsonObject type = Json.has(body, "socialAccountType") && body.get("socialAccountType").isJsonObject()
                ? body.getAsJsonObject("socialAccountType") : null;
        Long typeId = Json.lng(type, "id");
        if (typeId == null || !store.socialTypes.containsKey(typeId)) {
            typeId = null;
            String typeName = Json.str(type, "name");
            for (JsonObject t : store.socialTypes.values()) {
                if (typeName != null && typeName.equalsIgnoreCase(Json.str(t, "name"))) typeId = Json.lng(t, "id");
            }
        }
        if (typeId == null) throw new Failure(400, "Please choose an account type.");
        String name = Json.str(body, "name");
        if (name == null || name.trim().isEmpty()) throw new Failure(400, "Please enter the account name.");
        String syncKey = Json.str(body, "syncKey");
        for (Store.Social s : store.socials.values()) {
            if (s.userId == me.id && syncKey != null && syncKey.equals(s.syncKey)) return store.social(s);
        }
        Store.Social s = new Store.Social();
        s.id = store.newId();
        s.userId = me.id;
        s.typeId = typeId;
        s.name = name.trim();
        s.syncKey = syncKey;
        Boolean on = Json.bool(body, "isOn");
        s.on = on == null || on;
        s.deleted = Boolean.TRUE.equals(Json.bool(body, "isRemoved")) || Boolean.TRUE.equals(Json.bool(body, "isDeleted"));
        s.createdByUser = Json.parseDate(Json.str(body, "timeCreatedByUser"));
        store.socials.put(s.id, s);
        return store.social(s);
    }

    private Store.Social ownSocial(Call c) {
        Store.User me = c.requireUser();
        Store.Social s = store.socials.get(c.id(1, "That account could not be found."));
        if (s == null || s.userId != me.id) throw new Failure(404, "That account could not be found.");
        return s;
    }

    private JsonElement updateSocialAccount(Call c) {
        Store.Social s = ownSocial(c);
        JsonObject body = c.body();
        Boolean on = Json.bool(body, "isOn");
        if (on != null) s.on = on;
        String name = Json.str(body, "name");
        if (name != null && !name.trim().isEmpty()) s.name = name.trim();
        Boolean deleted = Json.bool(body, "isDeleted");
        if (deleted != null) s.deleted = deleted;
        s.changed = new Date();
        return store.social(s);
    }

    private JsonElement deleteSocialAccount(Call c) {
        Store.Social s = ownSocial(c);
        s.deleted = true;
        s.changed = new Date();
        return store.social(s);
    }

    private JsonElement socialAccountTap(Call c) {
        long id = c.id(1, "That account could not be found.");
        Store.Social s = store.socials.get(id);
        if (s == null || s.deleted) throw new Failure(404, "That account could not be found.");
        String event = "tap:" + id;
        store.record(event);
        return Json.obj("event", "tap", "id", id, "pingId", pingReference(c.header("fomo-pingID")), "count", count(event));
    }

    /** fomo-pingID holds an id, or (M9) the whole ping JSON. */
    private static Long pingReference(String value) {
        if (value == null || value.isEmpty()) return null;
        Double n = Json.number(value);
        if (n != null) return n.longValue();
        try {
            return Json.lng(Json.parse(value).getAsJsonObject(), "id");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private int count(String event) {
        return Collections.frequency(store.events, event);
    }

    // ------------------------------------------------------------------ pings

    private JsonElement pingTypes(Call c) {
        return Json.array(store.pingTypes.values());
    }

    private JsonElement pingIndex(Call c) {
        Double fromLat = Json.number(c.header("fomo-fromlat")), fromLon = Json.number(c.header("fomo-fromlon"));
        Double toLat = Json.number(c.header("fomo-tolat")), toLon = Json.number(c.header("fomo-tolon"));
        Double lat = Json.number(c.header("fomo-lat")), lon = Json.number(c.header("fomo-lon"));
        boolean box = fromLat != null && fromLon != null && toLat != null && toLon != null;
        if (!box && (lat == null || lon == null)) throw new Failure(400, "The map area is missing.");
        String dayFlag = null;
        Double dow = Json.number(c.header("fomo-dow"));
        if (dow != null && dow >= 1 && dow <= 7) dayFlag = "isOnline" + DAYS[dow.intValue() - 1];
        Date now = new Date();
        final List<JsonObject> out = new ArrayList<JsonObject>();
        for (Store.Ping p : store.pings.values()) {
            if (!store.running(p, now)) continue;
            if (dayFlag != null && !Boolean.TRUE.equals(Json.bool(p.seed, dayFlag))) continue;
            double pLat = Json.dbl(p.seed, "latitude"), pLon = Json.dbl(p.seed, "longitude");
            if (box) {
                double north = Math.max(fromLat, toLat), south = Math.min(fromLat, toLat);
                boolean inLon = toLon <= fromLon ? pLon >= toLon && pLon <= fromLon : pLon >= toLon || pLon <= fromLon;
                if (pLat < south || pLat > north || !inLon) continue;
                out.add(store.ping(p));
            } else {
                double km = distanceKm(lat, lon, pLat, pLon);
                if (km > DEPRECATED_INDEX_RADIUS_KM) continue;
                JsonObject o = store.ping(p);
                o.addProperty("distanceFromLocation", km / 1.609344);
                out.add(o);
            }
        }
        if (!box) {
            Collections.sort(out, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(Json.dbl(a, "distanceFromLocation"), Json.dbl(b, "distanceFromLocation"));
                }
            });
        }
        return Json.array(out);
    }

    private Store.Ping visiblePing(long id) {
        Store.Ping p = store.pings.get(id);
        if (p == null || store.deleted(p)) throw new Failure(404, "That Ping could not be found.");
        return p;
    }

    private JsonElement getPing(Call c) {
        return store.ping(visiblePing(c.id(1, "That Ping could not be found.")));
    }

    private JsonElement pingScan(Call c) {
        return pingForBarcode(c.header("fomo-barcode"));
    }

    private JsonElement pingForBarcodeInPath(Call c) {
        String barcode = c.header("fomo-barcode");
        return pingForBarcode(barcode == null || barcode.isEmpty() ? c.m.group(1) : barcode);
    }

    private JsonElement pingForBarcode(String barcode) {
        if (barcode == null || barcode.isEmpty()) throw new Failure(400, "The code could not be read.");
        Store.Ping p = store.pingByBarcode(barcode);
        if (p == null || store.deleted(p)) throw new Failure(404, "No Ping matches that code.");
        return store.ping(p);
    }

    private JsonElement pingAnalytics(Call c) {
        long id = visiblePing(c.id(1, "That Ping could not be found.")).id;
        String kind = c.m.group(2);
        String event = kind + ":" + id;
        store.record(event);
        return Json.obj("event", kind, "pingId", id, "count", count(event));
    }

    // ------------------------------------------------------------------ echoes

    private JsonElement createEcho(Call c) {
        Store.User me = c.requireUser();
        JsonObject body = c.body();
        Long pingId = Json.has(body, "ping") && body.get("ping").isJsonObject() ? Json.lng(body.getAsJsonObject("ping"), "id") : null;
        if (pingId == null) pingId = Json.lng(body, "pingId");
        if (pingId == null) throw new Failure(400, "Please choose a Ping.");
        Store.Ping p = visiblePing(pingId);
        if (!store.running(p, new Date())) throw new Failure(409, "This Ping is no longer available.");
        int taken = 0;
        for (Store.Echo e : store.echoes.values()) {
            if (e.pingId != p.id || e.deleted) continue;
            if (e.userId == me.id) throw new Failure(409, "You have already responded to this Ping.");
            taken++;
        }
        Long limit = Json.lng(p.seed, "countForEchoLimit");
        if (limit != null && limit >= 0 && taken >= limit) throw new Failure(409, "This Ping has reached its Echo limit.");
        Store.Echo e = new Store.Echo();
        e.id = store.newId();
        e.userId = me.id;
        e.pingId = p.id;
        e.barcode = "FOMO-" + e.id + "-" + Store.random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        e.viaArrival = "Y".equalsIgnoreCase(c.header("fomo-echouponarrival"));
        if (e.viaArrival) store.record("echoUponArrival:" + p.id);
        store.echoes.put(e.id, e);
        if (p.ownerId != me.id && (store.pingTypeName(p).equals("connection")
                || Boolean.TRUE.equals(Json.bool(p.seed, "isGroupPing")))) {
            connect(me.id, p.ownerId);
            connect(p.ownerId, me.id);
        }
        return store.echo(e);
    }

    private void connect(long userId, long otherId) {
        for (Store.Connection c : store.connections.values()) {
            if (c.userId == userId && c.otherId == otherId && !c.deleted) return;
        }
        Store.Connection c = new Store.Connection();
        c.id = store.newId();
        c.userId = userId;
        c.otherId = otherId;
        store.connections.put(c.id, c);
    }

    private Store.Echo ownEcho(Call c) {
        Store.User me = c.requireUser();
        Store.Echo e = store.echoes.get(c.id(1, "That Echo could not be found."));
        if (e == null || e.userId != me.id) throw new Failure(404, "That Echo could not be found.");
        return e;
    }

    private JsonElement echoIndex(Call c) {
        Store.User me = c.requireUser();
        List<JsonElement> all = new ArrayList<JsonElement>();
        for (Store.Echo e : store.echoes.values()) if (e.userId == me.id) all.add(store.echo(e));
        return page(c, all);
    }

    /** One batch by fomo-batchindex/fomo-batchsize, with the lowercase batch headers the app compares. */
    private static JsonArray page(Call c, List<JsonElement> all) {
        Double size = Json.number(c.header("fomo-batchsize")), index = Json.number(c.header("fomo-batchindex"));
        int batchSize = size == null || size < 1 ? 100 : size.intValue();
        int batchIndex = index == null || index < 0 ? 0 : index.intValue();
        int batchCount = Math.max(1, (all.size() + batchSize - 1) / batchSize);
        int from = (int) Math.min((long) batchIndex * batchSize, all.size());
        c.x.responseHeaders.put("fomo-batchcount", String.valueOf(batchCount));
        c.x.responseHeaders.put("fomo-batchindex", String.valueOf(batchIndex));
        c.x.responseHeaders.put("fomo-count", String.valueOf(all.size()));
        return Json.array(all.subList(from, Math.min(from + batchSize, all.size())));
    }

    private JsonElement deleteEcho(Call c) {
        Store.Echo e = ownEcho(c);
        e.deleted = true;
        e.changed = new Date();
        return store.echo(e);
    }

    private JsonElement redeemEcho(Call c) {
        Store.Echo e = ownEcho(c);
        if (e.deleted) throw new Failure(404, "That Echo could not be found.");
        if (e.redeemed) throw new Failure(409, "This Echo has already been redeemed.");
        e.redeemed = true;
        e.redeemedAt = new Date();
        e.changed = e.redeemedAt;
        String receipt = c.header("token");
        if (receipt != null && !receipt.isEmpty()) e.paymentReceipt = receipt;
        store.record("redeem:" + e.id);
        return store.echo(e);
    }

    private JsonElement viewContent(Call c) {
        long id = c.id(1, "That Echo could not be found.");
        Store.Echo e = store.echoes.get(id);
        if (e == null || e.deleted) throw new Failure(404, "That Echo could not be found.");
        String event = "viewContent:" + id;
        store.record(event);
        JsonObject echo = store.echo(e);
        return Json.obj("id", id, "pingId", e.pingId, "urlForAttachment", echo.get("urlForAttachment"),
                "attachment", echo.get("attachment"), "count", count(event));
    }

    // ------------------------------------------------------------------ connections

    private JsonElement connectionIndex(Call c) {
        Store.User me = c.requireUser();
        List<JsonElement> all = new ArrayList<JsonElement>();
        for (Store.Connection x : store.connections.values()) if (x.userId == me.id) all.add(store.connection(x));
        return page(c, all);
    }

    private Store.Connection ownConnection(Call c) {
        Store.User me = c.requireUser();
        Store.Connection x = store.connections.get(c.id(1, "That connection could not be found."));
        if (x == null || x.userId != me.id) throw new Failure(404, "That connection could not be found.");
        return x;
    }

    private JsonElement updateConnection(Call c) {
        Store.Connection x = ownConnection(c);
        JsonObject body = c.body();
        Boolean on = Json.bool(body, "isOn");
        if (on != null) x.on = on;
        Boolean deleted = Json.bool(body, "isDeleted");
        if (deleted != null) x.deleted = deleted;
        x.changed = new Date();
        return store.connection(x);
    }

    private JsonElement deleteConnection(Call c) {
        Store.Connection x = ownConnection(c);
        x.deleted = true;
        x.changed = new Date();
        return store.connection(x);
    }

    // ------------------------------------------------------------------ beacons, device status

    private String beaconIdentifier(Call c) {
        String id = c.header("fomo-beaconIdentifier");
        if (id == null || id.isEmpty()) throw new Failure(400, "A beacon identifier is required.");
        return id;
    }

    private JsonElement beaconEntered(Call c) {
        Store.Visit v = new Store.Visit();
        v.id = store.newId();
        v.beacon = beaconIdentifier(c);
        v.userId = c.user == null ? null : c.user.id;
        v.udid = c.header("fomo-kha-udid");
        store.visits.add(v);
        store.record("beaconEnter:" + v.beacon);
        return store.visit(v);
    }

    private JsonElement beaconExited(Call c) {
        String beacon = beaconIdentifier(c);
        Long userId = c.user == null ? null : c.user.id;
        String udid = c.header("fomo-kha-udid");
        Store.Visit open = null;
        for (Store.Visit v : store.visits) {
            if (v.exited == null && v.beacon.equals(beacon) && same(v.userId, userId) && same(v.udid, udid)) open = v;
        }
        if (open == null) {
            open = new Store.Visit();
            open.id = store.newId();
            open.beacon = beacon;
            open.userId = userId;
            open.udid = udid;
            store.visits.add(open);
        }
        open.exited = new Date();
        store.record("beaconExit:" + beacon);
        return store.visit(open);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private JsonElement deviceStatus(Call c) {
        long id = c.id(1, "That device could not be found.");
        Store.Device d = store.devices.get(id);
        if (d == null) throw new Failure(404, "That device could not be found.");
        if (c.user != null && c.user.id != d.userId) throw new Failure(403, "This device belongs to another user.");
        Double lat = Json.number(c.header("fomo-userlat")), lon = Json.number(c.header("fomo-userlon"));
        if (lat != null && lon != null) {
            d.latitude = lat;
            d.longitude = lon;
            Store.User u = store.users.get(d.userId);
            u.profile.addProperty("lastKnownLatitude", lat);
            u.profile.addProperty("lastKnownLongitude", lon);
        }
        String tz = c.header("fomo-usertimezone");
        if (tz != null && !tz.isEmpty()) d.timeZone = tz;
        store.record("status:" + id);
        return Json.obj("id", id, "lastKnownLatitude", d.latitude, "lastKnownLongitude", d.longitude, "timeZone", d.timeZone);
    }
}
