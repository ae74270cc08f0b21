// Replacement for the portal, API and instance-check servers and the intranet instances that the
// app calls, which cannot be had here. HTTPS on 127.0.0.1:443 for portal.example, api.example and
// instance-check.example (stubs/portal.p12), HTTP on 127.0.0.1:8081 for the instances named in
// stubs/portal-data.json, which stubs/hosts maps to this machine. Answers are computed from the
// request and that data; what the app sends is kept in memory and appended to target/portal-server.log.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {
    public static final String DIR = System.getProperty("stubs.dir", "stubs");
    public static final int INSTANCE_PORT = 8081;
    private static PortalServer running;

    /** Known instance URLs and, per email, the user's name and instances. */
    public final List<String> instances = new ArrayList<>();
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Registered devices per instance: regID -> the register.php fields. */
    public final Map<String, Map<String, Map<String, String>>> devices = new LinkedHashMap<>();
    /** Every referral received, with the endpoint it came to. */
    public final List<Map<String, String>> referrals = new ArrayList<>();
    /** While set, the public referral endpoint answers 503, as a server that is down. */
    public volatile boolean referralsDown;

    public static synchronized PortalServer start() throws Exception {
        if (running == null) running = new PortalServer();
        return running;
    }

    private PortalServer() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "portal-data.json")), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("instances");
        for (int i = 0; i < list.length(); i++) instances.add(list.getString(i));
        JSONArray userList = data.getJSONArray("users");
        for (int i = 0; i < userList.length(); i++)
            users.put(userList.getJSONObject(i).getString("email").toLowerCase(), userList.getJSONObject(i));

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get(DIR, "portal.p12").toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer portal = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        portal.setHttpsConfigurator(new HttpsConfigurator(tls));
        portal.createContext("/", this::portal);
        portal.start();
        HttpServer intranet = HttpServer.create(new InetSocketAddress("127.0.0.1", INSTANCE_PORT), 0);
        intranet.createContext("/", this::intranet);
        intranet.start();
    }

    private synchronized void portal(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex);
        String path = ex.getRequestURI().getPath();
        JSONObject out = new JSONObject();
        JSONObject user = users.get(q.getOrDefault("email", "").toLowerCase());
        try {
            if (path.equals("/api/getinstancesfromemail")) {
                out.put("status", user != null);
                if (user != null) out.put("data", user.getJSONArray("instances"));
            } else if (path.equals("/api/getinstanceusernamefromemail")) {
                JSONArray userInstances = user == null ? new JSONArray() : user.getJSONArray("instances");
                boolean member = false;
                for (int i = 0; i < userInstances.length(); i++)
                    member |= userInstances.getString(i).equals(q.get("instance"));
                out.put("status", member);
                if (member) out.put("data", user.getString("username"));
            } else if (path.equals("/api/checkinstance")) {
                String url = q.getOrDefault("url", "");
                out.put("isvalid", instances.contains(url));
                out.put("message", instances.contains(url) ? "Instance verified" : url + " is not a registered instance");
            } else if (path.equals("/api/refercontact")) {
                if (referralsDown) {
                    send(ex, 503, "text/plain", "unavailable");
                    return;
                }
                out.put("status", refer(q, "public"));
            } else if (path.equals("/api/createinstance")) {
                send(ex, 200, "text/html", createInstancePage(q));
                return;
            } else {
                send(ex, 404, "text/plain", "not found");
                return;
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
            return;
        }
        send(ex, 200, "application/json", out.toString());
    }

    /** The sign-up form, or with a name submitted, a page that creates the instance and tells the app. */
    private String createInstancePage(Map<String, String> q) {
        String name = q.getOrDefault("name", "").toLowerCase().replaceAll("[^a-z0-9]", "");
        if (name.isEmpty())
            return "<html><body><form method='post' action='/api/createinstance?package=" + q.get("package")
                    + "'>Company <input name='name'><button>Create</button></form></body></html>";
        String instance = "http://localhost:" + INSTANCE_PORT + "/" + name;
        if (!instances.contains(instance)) instances.add(instance);
        log("created instance " + instance + " package=" + q.get("package"));
        return "<html><body><script>android.newInstancesetup(\"" + instance + "\", \""
                + instance + "/index.php\");</script></body></html>";
    }

    private synchronized void intranet(HttpExchange ex) throws IOException {
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
        String instance = null;
        for (String known : instances)
            if ((url + "/").startsWith(known + "/") && (instance == null || known.length() > instance.length()))
                instance = known;
        if (instance == null) {
            send(ex, 404, "text/plain", "no such instance");
            return;
        }
        String path = url.substring(instance.length());
        if (ex.getRequestMethod().equals("HEAD")) {
            send(ex, 200, "text/plain", null);
            return;
        }
        Map<String, String> q = params(ex);
        Map<String, Map<String, String>> known = devices.computeIfAbsent(instance, k -> new LinkedHashMap<>());
        JSONObject out = new JSONObject();
        try {
            if (path.equals("/plugins/user/appnotifications/register.php")) {
                boolean ok = !q.getOrDefault("regID", "").isEmpty() && !q.getOrDefault("userID", "").isEmpty();
                if (ok) known.put(q.get("regID"), q);
                log("register " + instance + " " + q + " -> " + ok);
                out.put("success", ok ? 1 : 0);
            } else if (path.equals("/plugins/user/appnotifications/unregister.php")) {
                String deviceId = q.getOrDefault("deviceID", "");
                int before = known.size();
                known.values().removeIf(d -> deviceId.equals(deviceIdOf(d)));
                log("unregister " + instance + " " + deviceId + " removed " + (before - known.size()));
                out.put("success", deviceId.isEmpty() ? 0 : 1);
            } else if (path.equals("/index.php") && "refercontact".equals(q.get("cmd"))) {
                out.put("status", refer(q, instance));
            } else {
                send(ex, 200, "text/html", "<html><body>" + instance + path + "</body></html>");
                return;
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
            return;
        }
        send(ex, 200, "application/json", out.toString());
    }

    private static String deviceIdOf(Map<String, String> device) {
        try {
            return new JSONObject(device.getOrDefault("deviceInfo", "{}")).optString("deviceID");
        } catch (JSONException e) {
            return "";
        }
    }

    private boolean refer(Map<String, String> q, String endpoint) {
        boolean ok = !q.getOrDefault("contact", "").isEmpty() || !q.getOrDefault("email", "").isEmpty();
        if (ok) {
            Map<String, String> referral = new LinkedHashMap<>(q);
            referral.put("endpoint", endpoint);
            referrals.add(referral);
        }
        log("referral to " + endpoint + " " + q + " -> " + ok);
        return ok;
    }

    /** Query and form body parameters, decoded. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
            out.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        try (Writer w = new FileWriter("target/portal-server.log", true)) {
            w.write(line + "\n");
        } catch (IOException ignored) {
        }
    }
}
