/*
 * Stand-in for the app's backend, for tests and the start command. An HTTPS server on
 * 127.0.0.1:443 answers every path the app posts to (form-encoded POSTs, JSON replies; the host
 * name is ignored) and serves uploaded images by GET. It keeps users, job entries with their
 * charges and images, clock records, marked times and push tokens in memory, seeded from
 * stubs/backend/seed.json. The app reaches it through the hosts file stubs/hosts and the build's
 * trust store, which is also this server's key store.
 */
package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private static final String SEED = "stubs/backend/seed.json";
    private static final String ZERO = "0000-00-00 00:00:00";
    /**
     * System property holding the running server's reset/state function, so that a copy of this
     * class in another class loader (another Robolectric sandbox) works on the live data.
     */
    private static final String CHANNEL = "backend.BackendServer";

    private static HttpsServer server;
    /**
     * users, entries (job entries: every field the app reads plus "date" and "emp"), clock,
     * tokens (email to token), next_id.
     */
    private static JSONObject data;
    private static final Map<String, byte[]> images = new HashMap<>();

    /**
     * Starts the server once; does nothing if it already runs, here or in another class loader.
     */
    public static synchronized void start() {
        if (server != null || System.getProperties().get(CHANNEL) != null) {
            return;
        }
        try {
            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                return;
            }
            s.setHttpsConfigurator(new HttpsConfigurator(ssl()));
            s.createContext("/", ex -> {
                int code = 200;
                byte[] out;
                try {
                    String path = ex.getRequestURI().getPath();
                    if (ex.getRequestMethod().equals("GET")) {
                        out = image(path.substring(1));
                        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                    } else {
                        Map<String, String> p = new HashMap<>();
                        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                        for (String kv : body.split("&")) {
                            int i = kv.indexOf('=');
                            if (i > 0) {
                                p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                            }
                        }
                        JSONObject r = handle(path, p);
                        out = r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8);
                        ex.getResponseHeaders().set("Content-Type", "application/json");
                    }
                    if (out == null) {
                        code = 404;
                        out = new byte[0];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    code = 500;
                    out = new byte[0];
                }
                ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            load();
            System.getProperties().put(CHANNEL, (Function<String, String>) BackendServer::command);
            server = s;
            s.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * TLS with the server's key: the build's key store, which is also the JVM's trust store.
     */
    public static SSLContext ssl() throws Exception {
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /**
     * Reloads the seed: every earlier write is gone.
     */
    public static synchronized void reset() {
        channel().apply("reset");
    }

    /**
     * A copy of the current data: users, entries, clock, tokens (see the data field).
     */
    public static synchronized JSONObject state() {
        try {
            return new JSONObject(channel().apply("state"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Function<String, String> channel() {
        Object c = System.getProperties().get(CHANNEL);
        return c != null ? (Function<String, String>) c : BackendServer::command;
    }

    private static synchronized String command(String c) {
        try {
            if (data == null || c.equals("reset")) {
                load();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return c.equals("reset") ? null : data.toString();
    }

    private static synchronized byte[] image(String location) {
        return images.get(location);
    }

    private static void load() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        data = new JSONObject().put("users", seed.getJSONArray("users")).put("entries", new JSONArray())
                .put("clock", new JSONArray()).put("tokens", new JSONObject()).put("next_id", 1);
        images.clear();
        JSONObject seedImages = seed.getJSONObject("images");
        for (Iterator<String> it = seedImages.keys(); it.hasNext(); ) {
            String k = it.next();
            images.put(k, Base64.getDecoder().decode(seedImages.getString(k)));
        }
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
        JSONArray jobs = seed.getJSONArray("jobs");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject j = jobs.getJSONObject(i);
            String date = LocalDate.now().plusDays(j.getInt("day")).toString();
            JSONObject e = new JSONObject(seed.getJSONObject("defaults").toString());
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next();
                e.put(k, j.get(k));
            }
            e.remove("day");
            e.put("date", date);
            for (String k : new String[] {"start", "end", "j_start", "j_end"}) {
                e.put(k, at(date, e.getString(k)));
            }
            JSONArray imgs = e.getJSONArray("image_array");
            for (int n = 0; n < imgs.length(); n++) {
                imgs.getJSONObject(n).put("time_added", at(date, imgs.getJSONObject(n).getString("time_added")));
            }
            JSONObject u = find(users(), "id", j.getString("emp"));
            e.put("hours", LocalTime.parse(j.getString("start")).format(hm)).put("houre", LocalTime.parse(j.getString("end")).format(hm))
                    .put("resourceId", u.getString("id")).put("color", u.getString("color"))
                    .put("needs_geo", e.getString("lat").isEmpty() ? "1" : "0").put("image", imgs.length() > 0 ? "Y" : "N");
            entries().put(e);
        }
        JSONArray clock = seed.getJSONArray("clock");
        for (int i = 0; i < clock.length(); i++) {
            JSONObject c = clock.getJSONObject(i);
            String date = LocalDate.now().plusDays(c.getInt("day")).toString();
            addClock(c.getString("uid"), at(date, c.getString("clock_in")), at(date, c.getString("clock_out")), c.getString("type"));
        }
    }

    /**
     * "HH:mm" becomes that time on date; any other value stays.
     */
    private static String at(String date, String v) {
        return v.length() == 5 ? date + " " + v + ":00" : v;
    }

    private static JSONArray users() throws JSONException {
        return data.getJSONArray("users");
    }

    private static JSONArray entries() throws JSONException {
        return data.getJSONArray("entries");
    }

    private static JSONArray clock() throws JSONException {
        return data.getJSONArray("clock");
    }

    private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString(key).equals(value)) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    private static String str(JSONObject o, String key) {
        return o.optString(key);
    }

    /**
     * A manager sees every user of the company, anyone else only themselves.
     */
    private static List<JSONObject> visible(JSONObject u) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject v : list(users())) {
            if (v == u || u.getString("manager").equals("Y") && v.getString("comp").equals(u.getString("comp"))) {
                l.add(v);
            }
        }
        return l;
    }

    private static void addClock(String uid, String in, String out, String type) throws JSONException {
        int id = data.getInt("next_id");
        data.put("next_id", id + 1);
        clock().put(new JSONObject().put("clock_id", String.valueOf(id)).put("uid", uid)
                .put("clock_in", in).put("clock_out", out).put("type", type));
    }

    /**
     * The uid's clock records and marks, newest first.
     */
    private static JSONArray hist(String uid) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : list(clock())) {
            if (c.getString("uid").equals(uid)) {
                l.add(c);
            }
        }
        l.sort(Comparator.comparing((JSONObject c) -> str(c, "clock_in")).reversed());
        return new JSONArray(l);
    }

    private static final Map<String, String> FROM_DB = Map.of(
            "/mobile/addComments_fromDB.php", "/mobile/addComment.php",
            "/mobile/addUpdate_fromDB.php", "/mobile/addUpdate.php",
            "/mobile/add_gps_estimate_fromDB.php", "/mobile/add_gps_estimate.php",
            "/employees/ajaxreq/mobile_clock_in_out_fromDB.php", "/employees/ajaxreq/mobile_clock_in_out.php");

    /**
     * The reply to one request, or null for an unknown path.
     */
    private static synchronized JSONObject handle(String path, Map<String, String> p) throws Exception {
        if (data == null) {
            load();
        }
        JSONObject r = new JSONObject();
        String uid = p.get("uid");
        JSONObject u = uid == null ? null : find(users(), "uid", uid);
        if (uid != null && u == null) {
            return r.put("success", "0");
        }
        JSONObject e = p.containsKey("cal_id") ? find(entries(), "cal_id", p.get("cal_id")) : null;
        switch (path) {
            case "/mobile/login_android.php": {
                JSONObject l = find(users(), "email", p.get("email"));
                if (l == null || !l.getString("password").equals(p.get("password"))) {
                    return r.put("success", "0").put("error_msg", "Incorrect email or password!");
                }
                return r.put("success", "1").put("uid", l.getString("uid")).put("sup_comp_id", l.getString("comp"))
                        .put("sup_id", l.getString("id")).put("manager", l.getString("manager"))
                        .put("user", new JSONObject().put("name", l.getString("name")).put("email", l.getString("email"))
                                .put("created_at", l.getString("created_at")));
            }
            case "/fcm/update_registration_token.php":
                data.getJSONObject("tokens").put(p.get("email"), new JSONObject().put("token", p.get("token"))
                        .put("mobile_device", p.get("mobile_device")));
                return r.put("success", "Y");
            case "/fcm/destroy_registration_token.php":
                data.getJSONObject("tokens").remove(p.get("email"));
                return r.put("success", "Y");
            case "/mobile/get_mob_jobs_events_one_day.php": {
                String date = p.get("date");
                JSONArray employees = new JSONArray();
                JSONObject day = new JSONObject();
                for (JSONObject v : visible(u)) {
                    employees.put(new JSONObject().put("id", v.getString("id")).put("name", v.getString("name"))
                            .put("color", v.getString("color")).put("res_phone", v.getString("res_phone")));
                    List<JSONObject> l = new ArrayList<>();
                    for (JSONObject x : list(entries())) {
                        if (x.getString("emp").equals(v.getString("id")) && x.getString("date").equals(date)) {
                            l.add(x);
                        }
                    }
                    l.sort(Comparator.comparing((JSONObject x) -> str(x, "start")));
                    if (!l.isEmpty()) {
                        day.put(v.getString("name"), new JSONArray(l));
                    }
                }
                JSONObject jobs = new JSONObject();
                if (day.length() > 0) {
                    jobs.put(date, day);
                }
                String clockedIn = "N";
                for (JSONObject c : list(clock())) {
                    if (c.getString("uid").equals(uid) && c.getString("clock_out").equals(ZERO)) {
                        clockedIn = "Y";
                    }
                }
                return r.put("success", "1").put("show_from_date", date).put("end_with_date", date).put("request_date", date)
                        .put("allow_clock_in", u.getString("allow_clock_in")).put("allow_gps", u.getString("allow_gps"))
                        .put("allow_mark_time", u.getString("allow_mark_time")).put("clocked_in", clockedIn)
                        .put("manager", u.getString("manager")).put("employee", employees).put("full", "show_jobs").put("jobs", jobs);
            }
            case "/mobile/get_month_job_count.php": {
                String month = p.get("date").substring(0, 7);
                JSONObject dates = new JSONObject();
                for (JSONObject v : visible(u)) {
                    for (JSONObject x : list(entries())) {
                        String d = x.getString("date");
                        if (x.getString("emp").equals(v.getString("id")) && d.startsWith(month)) {
                            dates.put(d, String.valueOf(Integer.parseInt(dates.optString(d, "0")) + 1));
                        }
                    }
                }
                return r.put("success", "1").put("dates", dates);
            }
            case "/mobile/addGeolatlng.php":
                for (JSONObject x : list(entries())) {
                    if (x.getString("job_id").equals(p.get("job_id"))) {
                        x.put("lat", p.get("lat")).put("lng", p.get("lng")).put("needs_geo", "0");
                    }
                }
                return r.put("success", "Y");
            case "/mobile/addComment.php": {
                String old = e.getString("cal_com");
                e.put("cal_com", u.getString("name") + " (" + p.get("time") + "): " + p.get("comment") + (old.isEmpty() ? "" : "<br>" + old));
                return r.put("success", "Y").put("cal_id", p.get("cal_id"));
            }
            case "/mobile/addUpdate.php": {
                String type = p.get("type");
                if (!type.equals("end")) {
                    e.put("j_start", type.equals("start") ? p.get("time") : ZERO);
                }
                if (!type.equals("start")) {
                    e.put("j_end", type.equals("end") ? p.get("time") : ZERO);
                }
                e.put("cmp", p.get("cmp"));
                return r.put("success", "Y").put("cal_id", p.get("cal_id")).put("type", type).put("cmp", p.get("cmp"));
            }
            case "/mobile/addImage.php": {
                JSONArray imgs = e.getJSONArray("image_array");
                String location = "uploads/" + e.getString("cal_id") + "_" + (imgs.length() + 1) + ".jpg";
                images.put(location, Base64.getMimeDecoder().decode(p.get("image")));
                JSONObject img = new JSONObject().put("image_location", location).put("img_comment", p.get("comment"))
                        .put("user_name", u.getString("name")).put("time_added", p.get("time"));
                imgs.put(img);
                e.put("image", "Y");
                return new JSONObject(img.toString()).put("cal_id", e.getString("cal_id"));
            }
            case "/employees/ajaxreq/mobile_clock_in_out.php": {
                String gps = p.containsKey("gps_type") ? p.get("gps_type") : "R";
                if (p.get("type").equals("clock_in")) {
                    addClock(uid, p.get("clock_in"), ZERO, gps.equals("R") ? "R" : "G");
                } else {
                    for (JSONObject c : list(clock())) {
                        if (c.getString("uid").equals(uid) && c.getString("clock_out").equals(ZERO)) {
                            c.put("clock_out", p.get("clock_out"));
                        }
                    }
                }
                return r.put("success", "Y").put("clock_in", p.get("clock_in")).put("clock_out", p.get("clock_out")).put("gps_type", gps);
            }
            case "/employees/ajaxreq/mobile_mark_time.php":
                for (JSONObject c : list(clock())) {
                    String out = c.getString("clock_out").equals(ZERO) ? "9999" : c.getString("clock_out");
                    if (c.getString("uid").equals(uid) && p.get("clock_in").compareTo(out) < 0 && c.getString("clock_in").compareTo(p.get("clock_out")) < 0) {
                        return r.put("status", "good").put("exist", "Y");
                    }
                }
                addClock(uid, p.get("clock_in"), p.get("clock_out"), p.get("type"));
                return r.put("status", "good").put("exist", "N").put("clock_hist", hist(uid));
            case "/employees/ajaxreq/mobile_delete_mark_time.php":
                for (int i = 0; i < clock().length(); i++) {
                    JSONObject c = clock().getJSONObject(i);
                    if (c.getString("clock_id").equals(p.get("clock_id")) && c.getString("uid").equals(uid) && c.getString("type").equals("EM")) {
                        clock().remove(i);
                        break;
                    }
                }
                return r.put("status", "good").put("clock_hist", hist(uid));
            case "/employees/ajaxreq/mobile_get_hist_times.php":
                return r.put("status", "good").put("clock_hist", hist(uid));
            case "/mobile/add_gps_estimate.php":
                // a time not yet known comes as the zero placeholder and keeps the stored one
                for (String k : new String[] {"gps_start", "gps_end"}) {
                    if (!p.get(k).startsWith("0")) {
                        e.put(k, p.get(k));
                    }
                }
                return r.put("success", "Y").put("cal_id", p.get("cal_id")).put("gps_start", p.get("gps_start")).put("gps_end", p.get("gps_end"));
            default:
                if (!FROM_DB.containsKey(path)) {
                    return null;
                }
                JSONArray rows = new JSONArray(p.get("rows"));
                for (int i = 0; i < rows.length(); i++) {
                    Map<String, String> q = new HashMap<>(p);
                    q.remove("rows");
                    JSONObject row = rows.getJSONObject(i);
                    for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                        String k = it.next();
                        q.put(k, row.getString(k));
                    }
                    handle(FROM_DB.get(path), q);
                }
                return r.put("success", "Y");
        }
    }
}
