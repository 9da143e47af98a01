// Stand-in web API server for the FOMO app (the real service can't be had): the in-memory state, seeded
// from the data files (pings, ping types, categories, social-account types, users, social accounts,
// gazetteer, images), and the JSON views of each entity the app's models read.
package fomoserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class Store {

    /** System property naming a data directory that replaces the class path / default directory. */
    static final String DATA_DIR_PROPERTY = "fomoserver.data";
    private static final String DEFAULT_DATA_DIR = "stubs/server/data";
    private static final List<String> PUBLIC_HIDDEN = Arrays.asList(
            "email", "facebookUsername", "uaPushUdid", "defaultLatitude", "defaultLongitude", "timeRangeResets");
    private static final List<String> PING_SERVER_KEYS = Arrays.asList("userId", "pingTypeId", "categoryId");
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        long id;
        JsonObject profile = new JsonObject();
        String passwordHash;
        String resetToken;
        long resetExpires;
        boolean sonarOn = true;
        int imageCount;
    }

    static final class Device {
        long id, userId;
        String udid = "", token, pushToken, timeZone;
        Double latitude, longitude;
        Date created = new Date();
    }

    static final class Ping {
        long id, ownerId, typeId, categoryId;
        JsonObject seed;
    }

    static final class Echo {
        long id, userId, pingId;
        String barcode, paymentReceipt;
        boolean deleted, redeemed, viaArrival;
        Date created = new Date(), changed = new Date(), redeemedAt;
    }

    static final class Social {
        long id, userId, typeId;
        String name = "", syncKey;
        boolean on = true, deleted;
        Date createdByUser, created = new Date(), changed = new Date();
    }

    static final class Connection {
        long id, userId, otherId;
        boolean on = true, deleted;
        Date created = new Date(), changed = new Date();
    }

    static final class Visit {
        long id;
        String beacon, udid;
        Long userId;
        Date entered = new Date(), exited;
    }

    final String base;
    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<Long, Device> devices = new LinkedHashMap<Long, Device>();
    final Map<Long, JsonObject> pingTypes = new LinkedHashMap<Long, JsonObject>();
    final Map<Long, JsonObject> categories = new LinkedHashMap<Long, JsonObject>();
    final Map<Long, JsonObject> socialTypes = new LinkedHashMap<Long, JsonObject>();
    final Map<Long, Ping> pings = new LinkedHashMap<Long, Ping>();
    final Map<Long, Echo> echoes = new LinkedHashMap<Long, Echo>();
    final Map<Long, Social> socials = new LinkedHashMap<Long, Social>();
    final Map<Long, Connection> connections = new LinkedHashMap<Long, Connection>();
    final List<Visit> visits = new ArrayList<Visit>();
    final List<JsonObject> gazetteer = new ArrayList<JsonObject>();
    final List<JsonObject> s3Grants = new ArrayList<JsonObject>();
    final Map<String, byte[]> uploadedImages = new HashMap<String, byte[]>();
    final List<String> events = new ArrayList<String>();
    final List<String> resetLinks = new ArrayList<String>();
    private long nextId = 1000;

    /** Loads the seed files; base is this server's address, put in place of "${server}" in them. */
    Store(String base) {
        this.base = base;
        for (JsonElement e : seed("pingTypes.json")) pingTypes.put(id(e), e.getAsJsonObject());
        for (JsonElement e : seed("pingCategories.json")) categories.put(id(e), e.getAsJsonObject());
        for (JsonElement e : seed("socialAccountTypes.json")) socialTypes.put(id(e), e.getAsJsonObject());
        for (JsonElement e : seed("gazetteer.json")) gazetteer.add(e.getAsJsonObject());
        for (JsonElement e : seed("users.json")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            User u = new User();
            u.id = id(e);
            u.passwordHash = hash(Json.str(o, "password"));
            o.remove("password");
            o.remove("id");
            u.profile = o;
            users.put(u.id, u);
        }
        for (JsonElement e : seed("socialAccounts.json")) {
            JsonObject o = e.getAsJsonObject();
            Social s = new Social();
            s.id = id(e);
            s.userId = Json.lng(o, "userId");
            s.typeId = Json.lng(o, "socialAccountTypeId");
            s.name = Json.str(o, "name");
            s.on = Boolean.TRUE.equals(Json.bool(o, "isOn"));
            s.deleted = Boolean.TRUE.equals(Json.bool(o, "isDeleted"));
            s.syncKey = Json.str(o, "syncKey");
            s.createdByUser = Json.parseDate(Json.str(o, "timeCreatedByUser"));
            s.created = orNow(Json.parseDate(Json.str(o, "timeCreated")));
            s.changed = orNow(Json.parseDate(Json.str(o, "timeChanged")));
            socials.put(s.id, s);
        }
        for (JsonElement e : seed("pings.json")) {
            JsonObject o = e.getAsJsonObject();
            Ping p = new Ping();
            p.id = id(e);
            p.ownerId = Json.lng(o, "userId");
            p.typeId = Json.lng(o, "pingTypeId");
            p.categoryId = Json.lng(o, "categoryId");
            p.seed = o;
            pings.put(p.id, p);
        }
    }

    long newId() {
        return ++nextId;
    }

    void record(String event) {
        events.add(event);
    }

    // ---------------------------------------------------------------- data files

    /** A data file's bytes: from the directory of -Dfomoserver.data, else the class path, else stubs/server/data. */
    static byte[] resource(String name) {
        try {
            String dir = System.getProperty(DATA_DIR_PROPERTY);
            if (dir == null) {
                InputStream in = Store.class.getResourceAsStream("/" + name);
                if (in != null) return readAll(in);
                if (Store.class.getResource("/pings.json") != null) return null;
                dir = DEFAULT_DATA_DIR;
            }
            File f = new File(dir, name);
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private JsonArray seed(String name) {
        byte[] b = resource(name);
        if (b == null) throw new IllegalStateException("Missing data file " + name);
        String text = new String(b, StandardCharsets.UTF_8).replace("${server}", base);
        return Json.parse(text).getAsJsonArray();
    }

    private static long id(JsonElement e) {
        return Json.lng(e.getAsJsonObject(), "id");
    }

    private static Date orNow(Date d) {
        return d == null ? new Date() : d;
    }

    // ---------------------------------------------------------------- secrets

    static String hash(String password) {
        if (password == null) return null;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("fomo:" + password).getBytes(StandardCharsets.UTF_8));
            return hex(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /** Random text of the given length over the given alphabet. */
    static String random(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return s.toString();
    }

    static String token() {
        return random("0123456789abcdef", 40);
    }

    // ---------------------------------------------------------------- look-ups

    User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) {
            if (email.trim().equalsIgnoreCase(Json.str(u.profile, "email"))) return u;
        }
        return null;
    }

    Device deviceByToken(String token) {
        for (Device d : devices.values()) {
            if (token.equals(d.token)) return d;
        }
        return null;
    }

    Ping pingByBarcode(String barcode) {
        if (barcode == null) return null;
        for (Ping p : pings.values()) {
            if (barcode.trim().equalsIgnoreCase(Json.str(p.seed, "barcode"))) return p;
        }
        return null;
    }

    boolean deleted(Ping p) {
        return Boolean.TRUE.equals(Json.bool(p.seed, "isDeleted"));
    }

    /** Not deleted, online and inside its start/end/expiration times. */
    boolean running(Ping p, Date now) {
        if (deleted(p) || Boolean.FALSE.equals(Json.bool(p.seed, "isOnline"))) return false;
        Date start = Json.parseDate(Json.str(p.seed, "timeStart"));
        Date end = Json.parseDate(Json.str(p.seed, "timeEnd"));
        Date expires = Json.parseDate(Json.str(p.seed, "timeExpiration"));
        return (start == null || !now.before(start)) && (end == null || !now.after(end))
                && (expires == null || !now.after(expires));
    }

    String pingTypeName(Ping p) {
        JsonObject t = pingTypes.get(p.typeId);
        String n = t == null ? null : Json.str(t, "name");
        return n == null ? "" : n.toLowerCase();
    }

    /**
     * The name under /images/ of the picture of the user whose account of the social account type
     * has the name (a leading @ and case aside), or null when there is none.
     */
    String pictureOf(String typeName, String name) {
        String wanted = name == null ? "" : name.replaceFirst("^@", "");
        for (Social s : socials.values()) {
            if (!s.deleted && typeName.equalsIgnoreCase(Json.str(socialTypes.get(s.typeId), "name"))
                    && s.name.replaceFirst("^@", "").equalsIgnoreCase(wanted)) {
                String url = Json.str(users.get(s.userId).profile, "stringURLForImage");
                String images = base + "/images/";
                return url != null && url.startsWith(images) ? url.substring(images.length()) : null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- views

    JsonObject privateUser(User u) {
        JsonObject o = u.profile.deepCopy();
        o.addProperty("id", u.id);
        o.addProperty("isSonarOn", u.sonarOn);
        addCounters(u, o);
        return o;
    }

    JsonObject publicUser(User u) {
        JsonObject o = u.profile.deepCopy();
        for (String k : PUBLIC_HIDDEN) o.remove(k);
        o.addProperty("id", u.id);
        addCounters(u, o);
        return o;
    }

    private void addCounters(User u, JsonObject o) {
        int pingCount = 0, sent = 0, received = 0, deviceCount = 0;
        for (Ping p : pings.values()) if (p.ownerId == u.id && !deleted(p)) pingCount++;
        for (Echo e : echoes.values()) {
            if (e.deleted) continue;
            if (e.userId == u.id) sent++;
            Ping p = pings.get(e.pingId);
            if (p != null && p.ownerId == u.id) received++;
        }
        for (Device d : devices.values()) if (d.userId == u.id) deviceCount++;
        o.addProperty("countForPings", pingCount);
        o.addProperty("countForEchoes", sent);
        o.addProperty("countForEchoesSent", sent);
        o.addProperty("countForEchoesReceived", received);
        o.addProperty("countForDevices", deviceCount);
        Date dob = Json.parseDate(Json.str(o, "dob"));
        if (dob != null) {
            Calendar b = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            b.setTime(dob);
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) age--;
            o.addProperty("age", age);
        }
    }

    JsonObject device(Device d) {
        JsonObject o = Json.obj("id", d.id, "time", d.created, "token", d.token,
                "isForcedToLogOut", false, "isLocked", false, "user", privateUser(users.get(d.userId)));
        if (!d.udid.isEmpty()) o.addProperty("udid", d.udid);
        return o;
    }

    JsonObject ping(Ping p) {
        JsonObject o = p.seed.deepCopy();
        for (String k : PING_SERVER_KEYS) o.remove(k);
        Json.put(o, "pingType", pingTypes.get(p.typeId));
        Json.put(o, "category", categories.get(p.categoryId));
        User owner = users.get(p.ownerId);
        if (owner != null) o.add("user", publicUser(owner));
        o.add("socialAccounts", sharedAccounts(p.ownerId));
        int count = 0, redeemed = 0;
        for (Echo e : echoes.values()) {
            if (e.pingId != p.id || e.deleted) continue;
            count++;
            if (e.redeemed) redeemed++;
        }
        o.addProperty("countForEchoes", count);
        o.addProperty("countForRedeemed", redeemed);
        return o;
    }

    JsonObject echo(Echo e) {
        Ping p = pings.get(e.pingId);
        String url = Json.str(p.seed, "urlForAttachment");
        String type = pingTypeName(p);
        JsonObject o = Json.obj("id", e.id, "pingId", e.pingId, "ping", ping(p), "barcode", e.barcode,
                "timeCreated", e.created, "timeChanged", e.changed, "isDeleted", e.deleted,
                "isRedeemed", e.redeemed, "timeRedeemed", e.redeemedAt, "paymentReceipt", e.paymentReceipt,
                "isAccepted", true, "isContent", Json.has(p.seed, "attachmentType"),
                "isPass", type.equals("coupon") || type.equals("loyalty card") || type.equals("ticket"),
                "timeExpires", Json.str(p.seed, "timeExpiration"),
                "socialAccounts", sharedAccounts(p.ownerId));
        if (url != null && !url.isEmpty()) {
            o.addProperty("urlForAttachment", url);
            if (url.startsWith("http://link4.me/") || url.startsWith("http://links.example/")) {
                o.add("attachment", Json.obj("khLink4Attachment", url));
            }
        } else if (type.equals("coupon")) {
            o.add("urlForAttachment", Json.nul()); // a coupon not yet won: the app hides it from My Stuff
        }
        return o;
    }

    JsonObject social(Social s) {
        return Json.obj("id", s.id, "name", s.name, "isOn", s.on, "isDeleted", s.deleted, "syncKey", s.syncKey,
                "socialAccountType", socialTypes.get(s.typeId), "timeCreatedByUser", s.createdByUser,
                "timeCreated", s.created, "timeChanged", s.changed);
    }

    /** The user's accounts that are switched on and not deleted. */
    JsonArray sharedAccounts(long userId) {
        JsonArray a = new JsonArray();
        for (Social s : socials.values()) if (s.userId == userId && s.on && !s.deleted) a.add(social(s));
        return a;
    }

    JsonObject connection(Connection c) {
        User other = users.get(c.otherId);
        int theirs = 0;
        for (Connection x : connections.values()) if (x.userId == c.otherId && !x.deleted) theirs++;
        JsonObject pub = publicUser(other);
        boolean pro = Boolean.TRUE.equals(Json.bool(pub, "isPro")) || Boolean.TRUE.equals(Json.bool(pub, "isProExtended"))
                || Boolean.TRUE.equals(Json.bool(pub, "isProUnlimited"));
        return Json.obj("id", c.id, "isOn", c.on, "isDeleted", c.deleted, "isPro", pro, "countForConnections", theirs,
                "connectedUser", pub, "socialAccounts", sharedAccounts(c.otherId),
                "timeCreated", c.created, "timeChanged", c.changed);
    }

    JsonObject visit(Visit v) {
        return Json.obj("id", v.id, "beaconIdentifier", v.beacon, "timeEntered", v.entered, "timeExited", v.exited);
    }
}
