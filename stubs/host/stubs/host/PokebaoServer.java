/*
 * Stand-in for Pokebao's backend (and the other hosts the app and the Miaodou SDK call): one small
 * HTTP server on loopback, state in memory. It answers every path the app posts to from what it is
 * sent and what it holds. The SMS gateway is a sign-in service: the code is kept for smsCode()
 * instead of being texted. start() points the app's host settings (system properties) at it.
 */
package stubs.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PokebaoServer {

    public static final String API = "/pokebao/restapi/";

    private static PokebaoServer sInstance;

    public static synchronized PokebaoServer start() {
        if (sInstance == null) {
            try {
                sInstance = new PokebaoServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    public static class User {
        public int id;
        public String mobile;
        public String token;
        public String carNumber;
        public String nickname = "";
        public String gender = "";
        public double balance;
    }

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    public final String url;

    public final Map<String, User> users = new LinkedHashMap<>();
    /** The Miaodou SDK's door-open records, as posted. */
    public final List<JSONObject> doorLogs = new ArrayList<>();
    private final Map<String, User> mTokens = new HashMap<>();
    private final Map<String, String> mSmsCodes = new HashMap<>();
    public boolean down;

    private PokebaoServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        url = "http://127.0.0.1:" + mServer.getAddress().getPort();
        System.setProperty("pokebao.server", url);
        System.setProperty("pokebao.handle", url);
        System.setProperty("miaodou.server", url);
    }

    /** The SMS code last made for this mobile, as the SMS gateway would have texted it. */
    public synchronized String smsCode(String mobile) {
        return mSmsCodes.get(mobile);
    }

    /** A user who has logged in before: returns it with its token. */
    public synchronized User newUser(String mobile, String carNumber, double balance) {
        User user = findOrMakeUser(mobile);
        user.carNumber = carNumber;
        user.balance = balance;
        issueToken(user);
        return user;
    }

    private User findOrMakeUser(String mobile) {
        User user = users.get(mobile);
        if (user == null) {
            user = new User();
            user.id = users.size() + 1;
            user.mobile = mobile;
            users.put(mobile, user);
        }
        return user;
    }

    private void issueToken(User user) {
        if (user.token != null) {
            mTokens.remove(user.token);
        }
        user.token = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        mTokens.put(user.token, user);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> form = readForm(exchange);
            synchronized (this) {
                JSONObject json = down ? null : answer(exchange.getRequestURI().getPath(), form);
                answer = json == null ? null : json.toString();
            }
        } catch (JSONException e) {
            answer = JSONObject.quote(e.getMessage());
            answer = "{\"result\":1,\"message\":" + answer + "}";
        }
        if (answer == null) {
            exchange.sendResponseHeaders(down ? 503 : 404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static JSONObject reply(int result, String message) throws JSONException {
        return new JSONObject().put("result", result).put("message", message);
    }

    private static JSONObject ok(Object data) throws JSONException {
        return reply(0, "ok").put("data", data);
    }

    private JSONObject answer(String path, Map<String, String> form) throws JSONException {
        if (path.equals("/WX/mdwxserver/pservice/F10_ALL_regOpenLogService.aspx")) {
            return doorLog(form.get("postdata"));
        }
        if (!path.startsWith(API)) {
            return null;
        }
        String name = path.substring(API.length());
        switch (name) {
            case "verify":
                return verify(form.get("phoneNumber"));
            case "login":
                return login(form.get("phoneNumber"), form.get("captcha"));
        }
        User user = mTokens.get(form.get("apiToken"));
        if (user == null) {
            return reply(2, "invalid token");
        }
        switch (name) {
            case "save_car_number":
                return saveCarNumber(user, form.get("carNumber"));
        }
        return null;
    }

    private JSONObject doorLog(String postdata) throws JSONException {
        JSONArray records = new JSONArray(postdata.trim());
        for (int i = 0; i < records.length(); i++) {
            doorLogs.add(records.getJSONObject(i));
        }
        return new JSONObject().put("code", 0);
    }

    private JSONObject verify(String mobile) throws JSONException {
        mobile = mobile == null ? "" : mobile.trim();
        if (!mobile.matches("1\\d{10}")) {
            return reply(1, "invalid mobile");
        }
        mSmsCodes.put(mobile, String.format("%06d", mRandom.nextInt(1000000)));
        return reply(0, "sent");
    }

    private JSONObject login(String mobile, String captcha) throws JSONException {
        String code = mobile == null ? null : mSmsCodes.get(mobile);
        if (code == null || !code.equals(captcha)) {
            return reply(1, "wrong code");
        }
        mSmsCodes.remove(mobile);
        User user = findOrMakeUser(mobile);
        issueToken(user);
        return ok(new JSONObject().put("apiToken", user.token)
                .put("carNumberPlate", user.carNumber == null ? JSONObject.NULL : user.carNumber));
    }

    private JSONObject saveCarNumber(User user, String carNumber) throws JSONException {
        if (carNumber == null || !carNumber.matches("[\u4e00-\u9fa5][A-Z][A-Z_0-9]{5}")) {
            return reply(1, "invalid car number");
        }
        user.carNumber = carNumber;
        return reply(0, "saved");
    }
}
