// Stand-in web API server for the FOMO app (the real service can't be had): JSON and date helpers on gson.
package fomoserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reading and writing the wire JSON the way the app's org.json models expect it. */
final class Json {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final Pattern LENIENT_DATE =
            Pattern.compile("\\s*(\\d{1,4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?.*");

    private Json() {}

    /** The body as a JSON object, or null when it is not one. */
    static JsonObject parseObject(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JsonElement parse(String text) {
        return JsonParser.parseString(text);
    }

    static String text(JsonElement e) {
        return GSON.toJson(e);
    }

    /** Builds an object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String key, Object v) {
        if (v == null) return;
        if (v instanceof JsonElement) o.add(key, (JsonElement) v);
        else if (v instanceof Boolean) o.addProperty(key, (Boolean) v);
        else if (v instanceof Number) o.addProperty(key, (Number) v);
        else if (v instanceof Date) o.addProperty(key, date((Date) v));
        else o.addProperty(key, v.toString());
    }

    static JsonArray array(Collection<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    static String str(JsonObject o, String key) {
        if (!has(o, key) || !o.get(key).isJsonPrimitive()) return null;
        return o.get(key).getAsString();
    }

    /** true/false, "true"/"false" or a number (non-zero is true); null when absent or unreadable. */
    static Boolean bool(JsonObject o, String key) {
        if (!has(o, key) || !o.get(key).isJsonPrimitive()) return null;
        JsonPrimitive p = o.getAsJsonPrimitive(key);
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble() != 0;
        String s = p.getAsString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("y") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("n") || s.equals("0")) return false;
        return null;
    }

    static Long lng(JsonObject o, String key) {
        Double d = dbl(o, key);
        return d == null ? null : Long.valueOf(d.longValue());
    }

    static Double dbl(JsonObject o, String key) {
        String s = str(o, key);
        return s == null ? null : number(s);
    }

    /** A decimal or Java double text (e.g. "5.0E-4"), or null. */
    static Double number(String s) {
        if (s == null) return null;
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The app's one date format: yyyy-MM-dd'T'HH:mm:ss'Z' in UTC. */
    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(UTC);
        return f.format(d);
    }

    /** Lenient: accepts unpadded dates such as 1990-3-5T12:00:00Z; null when unreadable. */
    static Date parseDate(String s) {
        if (s == null) return null;
        Matcher m = LENIENT_DATE.matcher(s);
        if (!m.matches()) return null;
        int month = Integer.parseInt(m.group(2)), day = Integer.parseInt(m.group(3));
        if (month < 1 || month > 12 || day < 1 || day > 31) return null;
        Calendar c = Calendar.getInstance(UTC);
        c.clear();
        c.set(Integer.parseInt(m.group(1)), month - 1, day,
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        return c.getTime();
    }

    static JsonElement nul() {
        return JsonNull.INSTANCE;
    }
}
