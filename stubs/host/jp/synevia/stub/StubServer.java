/*
 * Stand-in for the servers the app calls, which can't be reached here: one HTTPS server on
 * 127.0.0.1:443 that the JVM's hosts file (stubs/hosts) and trust store (stubs/stub-keystore.p12)
 * point members.example, api-host.example, api.point-service.jp and brand-server.example at.
 * Its data comes from stubs/data.json and lives in memory while it runs.
 */
package jp.synevia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final String[][] TABLES = {
            {"shop", "shopUpdateTime", "updateDatetime"},
            {"beacon", "beaconUpdateTime", "updateDatetime"},
            {"shopAction", "shopActionUpdateTime", "updateDatetime"},
            {"beaconAction", "beaconActionUpdateTime", "updateDatetime"},
            {"beaconShop", "beaconShopUpdateTime", "updateDatetime"},
            {"beaconNotifHis", "beaconNotifHisUpdateTime", "notificationDatetime"},
            {"news", null, null},
            {"event", null, null}
    };

    private static HttpsServer server;
    private static JSONObject data;

    /** Starts the server (once) and loads its data afresh from stubs/data.json. */
    public static synchronized void start() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
        if (server != null) {
            return;
        }
        char[] password = "stubpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub-keystore.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/myPoint/coupon/viewGetShopBeaconList", handler(StubServer::shopBeaconList));
        server.createContext("/myPoint/coupon/updateBeaconNotifHisList", handler(StubServer::updateNotifHis));
        server.createContext("/cpapi/getAppKey", handler(StubServer::getAppKey));
        server.createContext("/myPoint/brand/getBrandAppDeviceTokenCustomAttributeNo", handler(StubServer::attributeNo));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The data the server answers from; callers may change it while it runs. */
    public static synchronized JSONObject data() {
        return data;
    }

    interface Endpoint {
        Answer answer(Map<String, String> query, HttpExchange exchange) throws Exception;
    }

    static class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static HttpHandler handler(Endpoint endpoint) {
        return exchange -> {
            Answer answer;
            try {
                // A POST's parameters come in its form body, a GET's in its URL.
                String raw = "POST".equals(exchange.getRequestMethod())
                        ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        : exchange.getRequestURI().getRawQuery();
                exchange.setAttribute("rawQuery", raw);
                synchronized (StubServer.class) {
                    // The access log keeps each request line, as a server's log does.
                    data.getJSONArray("accessLog").put(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                    answer = endpoint.answer(query(raw), exchange);
                }
            } catch (JSONException | ParseException | IllegalArgumentException | NullPointerException e) {
                answer = new Answer(400, e.toString());
            } catch (Exception e) {
                answer = new Answer(500, e.toString());
            }
            byte[] body = answer.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer.status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return query;
    }

    private static String decode(String s) {
        // A plus sign is turned into %2B before decoding, so it stays a literal plus. In standard
        // form decoding, a plus stands for a space.
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static boolean keyIs(String name, String given) throws JSONException {
        return data.getJSONObject("keys").getString(name).equals(given);
    }

    /** Dates as the app sends them (android.text.format.DateFormat's kk gives hours 00 to 23). */
    private static Date date(String s) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(true);
        return format.parse(s);
    }

    /** members.example: each table's rows changed after the time asked for it, and the session's member. */
    private static Answer shopBeaconList(Map<String, String> q, HttpExchange exchange) throws Exception {
        if (!keyIs("appRequestKey", q.get("t"))) {
            return new Answer(403, "{}");
        }
        JSONObject result = new JSONObject();
        for (String[] table : TABLES) {
            Date since = (table[1] != null && q.containsKey(table[1])) ? date(q.get(table[1])) : null;
            JSONArray rows = data.getJSONArray(table[0]);
            JSONArray newer = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (since == null || date(row.getString(table[2])).after(since)) {
                    newer.put(row);
                }
            }
            result.put(table[0], newer);
        }
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] kv = cookie.trim().split("=", 2);
            if (kv[0].equals("JSESSIONID") && data.getJSONObject("sessions").has(kv[1])) {
                JSONObject member = new JSONObject().put("memberId", data.getJSONObject("sessions").getInt(kv[1]));
                result.put("memberId", new JSONArray().put(member));
            }
        }
        return new Answer(200, result.toString());
    }

    /** api-host.example: stores the notification history rows it gets. */
    private static Answer updateNotifHis(Map<String, String> q, HttpExchange exchange) throws Exception {
        if (!keyIs("apiToken", q.get("t"))) {
            return new Answer(403, "{}");
        }
        JSONArray posted = new JSONArray(q.get("json"));
        JSONArray history = data.getJSONArray("beaconNotifHis");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (int i = 0; i < posted.length(); i++) {
            JSONObject in = posted.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("beaconNotificationId", history.length() + 1);
            row.put("beaconId", idOrNull(in, "beaconId"));
            row.put("shopId", idOrNull(in, "shopId"));
            row.put("memberId", in.getInt("memberId"));
            row.put("controlId", in.getInt("controlId"));
            row.put("actionId", in.getInt("actionId"));
            row.put("notificationDatetime", now);
            row.put("deleteFlg", 0);
            history.put(row);
        }
        return new Answer(200, "{\"result\":\"OK\"}");
    }

    /** An id the app sends as a number, or "" for none. */
    private static Object idOrNull(JSONObject in, String key) throws JSONException {
        return in.getString(key).isEmpty() ? JSONObject.NULL : in.getInt(key);
    }

    /** api.point-service.jp: the app key of the member found, after checking the signing. */
    private static Answer getAppKey(Map<String, String> q, HttpExchange exchange) throws Exception {
        String raw = (String) exchange.getAttribute("rawQuery");
        String signed = decode(raw.substring(0, raw.lastIndexOf("&signing=")));
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest((signed + data.getJSONObject("keys").getString("signingKey")).getBytes(Charset.forName("MS932")));
        if (!String.format("%032x", new BigInteger(1, digest)).equals(q.get("signing"))) {
            return new Answer(403, "<response><result>error</result><message>signing</message></response>");
        }
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            boolean byNetShop = q.containsKey("netShopMemberId") && m.getString("netShopMemberId").equals(q.get("netShopMemberId"));
            boolean byMail = m.getString("mailAddress").equals(q.get("mailAddress")) && m.getString("password").equals(q.get("password"));
            if (byNetShop || byMail) {
                return new Answer(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>success</result>"
                        + "<AppLoginKey1>" + m.getString("appLoginKey1") + "</AppLoginKey1>"
                        + "<AppLoginKey2>" + m.getString("appLoginKey2") + "</AppLoginKey2></response>");
            }
        }
        return new Answer(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>failure</result>"
                + "<message>member not found</message></response>");
    }

    /** brand-server.example: the custom attribute number that holds a brand's device token. */
    private static Answer attributeNo(Map<String, String> q, HttpExchange exchange) throws Exception {
        if (!keyIs("accessKey", q.get("t"))) {
            return new Answer(403, "{}");
        }
        JSONObject brand = data.getJSONObject("brands").optJSONObject(q.get("brandId"));
        Object no = (brand != null && brand.has(q.get("deviceTokenId"))) ? brand.get(q.get("deviceTokenId")) : JSONObject.NULL;
        return new Answer(200, new JSONObject().put("attributeNo", no).toString());
    }
}
