/*
 * Stand-in for Pokebao's backend (and the other hosts the app and the Miaodou SDK call): one small
 * HTTP server on loopback, state in memory. It answers every path the app posts to from what it is
 * sent and what it holds. The SMS gateway is a sign-in service: the code is kept for smsCode()
 * instead of being texted. start() points the app's host settings (system properties) at it.
 */
package stubs.host;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiStore;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    /** A public car park with smart gates (its doors are Miaodou door devices). */
    public static class Lot {
        public int id;
        public String name;
        public String address;
        public double latitude;
        public double longitude;
        public int free;
        public String chargingStandard = "2:2";
        public DoorDevice entrance;
        public DoorDevice exit;
    }

    public static class Order {
        public int id;
        public String orderId;
        public User user;
        public String parkingType;
        public Lot lot;
        public long createTime;
        public Long feeCountStartTime;
        public Long feeCountStopTime;
        public Long bookLength;
        public Double transAmount;
        public String transStatus = "WAIT_BUYER_PAY";
        public JSONObject place;
    }

    /** A place where private spaces are, found or made by the address and position users give. */
    public static class Place {
        public int id;
        public String address;
        public double latitude;
        public double longitude;
    }

    /** A private space with its BLE parking lock, and the booking of it, if any. */
    public static class Space {
        public int id;
        public User owner;
        public Place place;
        public String parkingLockId;
        public String parkingSpaceId;
        public String usrpsw;
        public String syspsw;
        public boolean listed;
        public long mandateBegin;
        public long mandateLength;
        public int mandatePrice;
        public User lessee;
        public long bookBegin;
        public long bookLength;
        public Order order;

        public boolean booked() {
            return lessee != null && System.currentTimeMillis() < bookBegin + bookLength;
        }

        /** Listed and its window not over yet. */
        public boolean offered() {
            return listed && !booked() && System.currentTimeMillis() < mandateBegin + mandateLength;
        }
    }

    /** A top-up waiting for the payment channel to confirm it. */
    public static class Recharge {
        public String tradeNo;
        public User user;
        public String channel;
        public int totalFee;
    }

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final String mSecret = Long.toHexString(mRandom.nextLong());
    public final String url;

    public final Map<String, User> users = new LinkedHashMap<>();
    /** The Miaodou SDK's door-open records, as posted. */
    public final List<JSONObject> doorLogs = new ArrayList<>();
    private final Map<String, User> mTokens = new HashMap<>();
    private final Map<String, String> mSmsCodes = new HashMap<>();
    public final List<Lot> lots = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<Recharge> recharges = new ArrayList<>();
    /** Feedback sent to the handle host: mobile and text. */
    public final List<String[]> feedback = new ArrayList<>();
    public final List<Place> places = new ArrayList<>();
    public final List<Space> spaces = new ArrayList<>();
    private final Map<Integer, byte[]> mApks = new HashMap<>();
    /** The newest build of the app the server offers, and its version name. */
    public int latestBuild = 1;
    public String latestVersion = "1.0";

    private PokebaoServer() throws IOException {
        lot("翠湖停车场", "五华区翠湖南路12号", 25.0496, 102.7082, "CH");
        lot("五一路停车场", "五华区五一路102号", 25.0446, 102.7082, "WY");
        // a neighbour who rents out a space near the park
        User neighbour = findOrMakeUser("13700000001");
        neighbour.nickname = "张三";
        Space shared = addSpace(neighbour, place("五华区翠湖北路2号", 25.0505, 102.7075), "PKLOCK-0001", "B1", "8888", "0000");
        shared.listed = true;
        shared.mandateBegin = System.currentTimeMillis();
        shared.mandateLength = 30 * 86400000L;
        shared.mandatePrice = 5;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        url = "http://127.0.0.1:" + mServer.getAddress().getPort();
        System.setProperty("pokebao.server", url);
        System.setProperty("pokebao.handle", url);
        System.setProperty("miaodou.server", url);
        System.setProperty("pokebao.search", url);
    }

    private void lot(String name, String address, double latitude, double longitude, String gate) {
        Lot lot = new Lot();
        lot.id = 1001 + lots.size();
        lot.name = name;
        lot.address = address;
        lot.latitude = latitude;
        lot.longitude = longitude;
        lot.free = 20;
        lot.entrance = DoorDevice.install(gate + "-IN");
        lot.exit = DoorDevice.install(gate + "-OUT");
        lots.add(lot);
    }

    public synchronized Lot lot(int id) {
        for (Lot lot : lots) {
            if (lot.id == id) {
                return lot;
            }
        }
        return null;
    }

    /** The SMS code last made for this mobile, as the SMS gateway would have texted it. */
    public synchronized String smsCode(String mobile) {
        return mSmsCodes.get(mobile);
    }

    /** A new user who has logged in before, with a token. */
    public synchronized User newUser(String carNumber, double balance) {
        User user = findOrMakeUser(String.format("138%08d", users.size() + 1));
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

    /** The APK of a build: a small archive holding its version, made once so that every answer gives the same bytes. */
    public synchronized byte[] apk(int build) {
        return mApks.computeIfAbsent(build, b -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(("<manifest package=\"com.melvilia.pokebao\" android:versionCode=\"" + b + "\"/>")
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/download/pokebao-")) {
            int build = Integer.parseInt(path.replaceAll("\\D", ""));
            if (build != latestBuild) { // only the current release is offered
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] apk = apk(build);
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
            return;
        }
        String answer;
        try {
            Map<String, String> form = readForm(exchange);
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                form.putAll(readForm(query));
            }
            synchronized (this) {
                JSONObject json = answer(exchange.getRequestURI().getPath(), form);
                answer = json == null ? null : json.toString();
            }
        } catch (JSONException e) {
            answer = JSONObject.quote(e.getMessage());
            answer = "{\"result\":1,\"message\":" + answer + "}";
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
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
        return readForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> readForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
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
        if (path.equals("/processrequest.php") && "feedback".equals(form.get("request"))) {
            feedback.add(new String[] {form.get("mobile"), form.get("data")});
            return reply(0, "received");
        }
        if (path.equals("/lifeservice/parking/getparking")) {
            return parkingSearch(form);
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
            case "checkupdate":
                return ok(new JSONObject().put("version", latestVersion).put("buildNumber", latestBuild)
                        .put("downloadSize", apk(latestBuild).length)
                        .put("downloadLink", url + "/download/pokebao-" + latestBuild + ".apk"));
        }
        User user = mTokens.get(form.get("apiToken"));
        if (user == null) {
            return reply(2, "invalid token");
        }
        switch (name) {
            case "save_car_number":
                return saveCarNumber(user, form.get("carNumber"));
            case "usercenter":
                return userCenter(user);
            case "myOrders":
                return myOrders(user);
            case "applyKey":
                return applyKey(user, form.get("parkingLotId"));
            case "bluetoothPls":
                return lotsAt(form.get("jsonParam"));
            case "signAlipayOrder":
            case "signWeChatPayOrder":
                return signPayOrder(user, name.equals("signAlipayOrder") ? "alipay" : "wechat", form.get("total_fee"));
        }
        if (name.startsWith("parkingOrder/")) {
            Order order = order(user, name.substring("parkingOrder/".length()));
            return order == null ? reply(1, "no such order") : ok(orderDetails(order));
        }
        Order order = order(user, form.get("orderId"));
        switch (name) {
            case "privateParkingSpace":
                return addSpace(user, form);
            case "myParkingSpaces":
                return mySpaces(user);
            case "mandateParkingSpace":
            case "unMandateParkingSpace":
                return mandate(user, space(form.get("ppSpace.id")), name.equals("mandateParkingSpace") ? form : null);
            case "searchPlace":
                return searchPlace(form);
            case "searchParkingSpace":
                return searchSpace(form.get("placeId"));
            case "bookParkingSpace":
                return book(user, space(form.get("ppSpace.id")), form.get("bookBegin"), form.get("bookLength"));
        }
        switch (name) {
            case "feeCountStart":
            case "feeCountStop":
            case "settleOrder":
                if (order == null || !"TYP_PUBLIC".equals(order.parkingType)) {
                    return reply(1, "no such order");
                }
                return count(order, name);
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

    private JSONObject userCenter(User user) throws JSONException {
        int count = 0;
        for (Order order : orders) {
            count += order.user == user ? 1 : 0;
        }
        return ok(new JSONObject().put("id", user.id).put("mobile", user.mobile).put("nickname", user.nickname)
                .put("carNumber", user.carNumber == null ? "" : user.carNumber).put("gender", user.gender)
                .put("money", user.balance).put("coupons", 0).put("orders", count));
    }

    private JSONObject myOrders(User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order order = orders.get(i);
            if (order.user != user) {
                continue;
            }
            JSONObject json = new JSONObject().put("id", order.id).put("orderId", order.orderId)
                    .put("transStatus", order.transStatus).put("createTime", order.createTime)
                    .put("parkingType", order.parkingType).put("refundStatus", "");
            if (order.transAmount != null) {
                json.put("transAmount", order.transAmount);
            }
            if (order.bookLength != null) {
                json.put("bookLength", order.bookLength);
            }
            if (order.lot != null) {
                json.put("parkingLot", lotJson(order.lot));
            } else {
                json.put("ppSpace", new JSONObject().put("place", order.place));
            }
            list.put(json);
        }
        return ok(list);
    }

    private static JSONObject lotJson(Lot lot) throws JSONException {
        return new JSONObject().put("id", lot.id).put("name", lot.name).put("address", lot.address)
                .put("latitude", lot.latitude).put("longitude", lot.longitude)
                .put("chargingStandard", lot.chargingStandard)
                .put("entranceSignoLockId", lot.entrance.ssid).put("exitSignoLockId", lot.exit.ssid);
    }

    /** For each position sent, the lot within 100 m of it, or -1. */
    private JSONObject lotsAt(String positions) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONArray list;
        try {
            list = new JSONArray(positions);
        } catch (JSONException | NullPointerException e) {
            return ok(answer);
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject position = list.getJSONObject(i);
            int id = -1;
            for (Lot lot : lots) {
                if (distance(lot.latitude, lot.longitude, position.getDouble("latitude"), position.getDouble("longitude")) <= 100) {
                    id = lot.id;
                }
            }
            answer.put(new JSONObject().put("parkingLotId", id));
        }
        return ok(answer);
    }

    /** The third-party parking search (location is "longitude,latitude"), answered from the lots. */
    private JSONObject parkingSearch(Map<String, String> query) throws JSONException {
        String[] location = String.valueOf(query.get("location")).split(",");
        JSONArray found = new JSONArray();
        if (location.length == 2) {
            double longitude = Double.parseDouble(location[0]), latitude = Double.parseDouble(location[1]);
            for (Lot lot : lots) {
                double distance = distance(latitude, longitude, lot.latitude, lot.longitude);
                if (distance <= Double.parseDouble(query.get("radius"))) {
                    found.put(new JSONObject().put("name", lot.name).put("address", lot.address).put("cityName", "昆明市")
                            .put("district", lot.address).put("latitude", lot.latitude).put("longitude", lot.longitude)
                            .put("distance", (int) distance).put("telephone", "").put("price", lot.chargingStandard)
                            .put("park_type", "公共").put("support_opendoor", "true").put("left_parks", lot.free)
                            .put("get_PID", lot.id));
                }
            }
        }
        return new JSONObject().put("error_code", 0).put("reason", "ok").put("result", found);
    }

    private Order order(User user, String orderId) {
        for (Order order : orders) {
            if (order.user == user && order.orderId.equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    private static String validThrough(int days) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    private static String entranceKey(Order order) {
        return order.lot.entrance.key("K" + order.id + "I", validThrough(1));
    }

    private static String exitKey(Order order) {
        return order.lot.exit.key("K" + order.id + "O", validThrough(1));
    }

    public synchronized JSONObject applyKey(User user, String lotId) throws JSONException {
        Lot lot;
        try {
            lot = lot(Integer.parseInt(lotId));
        } catch (NumberFormatException e) {
            lot = null;
        }
        if (lot == null) {
            return reply(1, "no such parking lot");
        }
        Order order = placeOrder(user, lot);
        if (order == null) {
            return reply(lastRefusal, "refused");
        }
        return ok(new JSONObject().put("entranceSignoLockId", lot.entrance.ssid).put("entranceKeyId", entranceKey(order))
                .put("exitSignoLockId", lot.exit.ssid).put("exitKeyId", exitKey(order)).put("orderId", order.orderId));
    }

    private int lastRefusal;

    /**
     * A public parking order for the user at the lot, as applyKey makes it: refused (null, with the
     * code in lastRefusal) when the user already has one going (15), the lot is full (19) or the
     * balance does not cover the first hour (14).
     */
    public synchronized Order placeOrder(User user, Lot lot) {
        for (Order order : orders) {
            if (order.user == user && "TYP_PUBLIC".equals(order.parkingType) && "WAIT_BUYER_PAY".equals(order.transStatus)) {
                // a retried request for the same lot gets the order it just made
                boolean retry = order.lot == lot && order.feeCountStartTime == null
                        && System.currentTimeMillis() - order.createTime < 10000;
                lastRefusal = 15;
                return retry ? order : null;
            }
        }
        if (lot.free <= 0) {
            lastRefusal = 19;
            return null;
        }
        if (user.balance < Double.parseDouble(lot.chargingStandard.split("[:;]")[0])) {
            lastRefusal = 14;
            return null;
        }
        Order order = newOrder(user, "TYP_PUBLIC");
        order.lot = lot;
        lot.free--;
        return order;
    }

    Order newOrder(User user, String type) {
        Order order = new Order();
        order.id = orders.size() + 1;
        order.orderId = "PO" + System.currentTimeMillis() + order.id;
        order.user = user;
        order.parkingType = type;
        order.createTime = System.currentTimeMillis();
        orders.add(order);
        return order;
    }

    private JSONObject orderDetails(Order order) throws JSONException {
        JSONObject data = new JSONObject().put("orderId", order.orderId).put("parkingType", order.parkingType)
                .put("createTime", order.createTime).put("transStatus", order.transStatus).put("refundStatus", "");
        if (order.lot != null) {
            data.put("parkingLot", lotJson(order.lot)).put("entranceKey", entranceKey(order)).put("exitKey", exitKey(order));
            Double amount = order.transAmount;
            if (amount == null && order.feeCountStartTime != null) {
                amount = fee(order.lot.chargingStandard, System.currentTimeMillis() - order.feeCountStartTime);
            }
            data.put("transAmount", amount == null ? 0 : amount);
        }
        if (order.feeCountStartTime != null) {
            data.put("feeCountStartTime", order.feeCountStartTime);
        }
        if (order.feeCountStopTime != null) {
            data.put("feeCountStopTime", order.feeCountStopTime);
        }
        return data;
    }

    /**
     * The app's fee rule (RealTimeChargeFragment): "A:B" is A for the first hour, then B for each
     * further hour, half of B for a started further hour of at most 30 minutes.
     */
    static double fee(String standard, long millis) {
        String[] fees = standard.split("[:;]");
        double fee = Double.parseDouble(fees[0]);
        long seconds = millis / 1000;
        if (seconds <= 3600) {
            return fee;
        }
        seconds -= 3600;
        double unit = Double.parseDouble(fees[1]);
        long minutes = (seconds % 3600 + 59) / 60;
        return fee + (minutes <= 30 ? 0.5 * unit : unit) + seconds / 3600 * unit;
    }

    /** A step of a public order: feeCountStart, feeCountStop or settleOrder. */
    public synchronized JSONObject count(Order order, String step) throws JSONException {
        if (!"WAIT_BUYER_PAY".equals(order.transStatus)) {
            return reply(step.equals("settleOrder") ? 0 : 1, "order " + order.transStatus);
        }
        long now = System.currentTimeMillis();
        if (step.equals("feeCountStart")) {
            if (order.feeCountStartTime == null) {
                order.feeCountStartTime = now;
            }
            return reply(0, "started");
        }
        if (order.feeCountStartTime == null) {
            return reply(1, "fee count not started");
        }
        if (order.feeCountStopTime == null) {
            order.feeCountStopTime = now;
            order.transAmount = fee(order.lot.chargingStandard, now - order.feeCountStartTime);
        }
        if (step.equals("settleOrder")) {
            if (order.user.balance < order.transAmount) {
                return reply(14, "balance too low");
            }
            order.user.balance -= order.transAmount;
            order.transStatus = "TRADE_SUCCESS";
            order.lot.free++;
        }
        return reply(0, "ok");
    }

    private Space space(String id) {
        for (Space space : spaces) {
            if (String.valueOf(space.id).equals(id)) {
                return space;
            }
        }
        return null;
    }

    /** The place at that address and position (within 50 m), made if there is none. */
    public synchronized Place place(String address, double latitude, double longitude) {
        for (Place place : places) {
            if (place.address.equals(address)
                    && distance(place.latitude, place.longitude, latitude, longitude) < 50) {
                return place;
            }
        }
        Place place = new Place();
        place.id = 501 + places.size();
        place.address = address;
        place.latitude = latitude;
        place.longitude = longitude;
        places.add(place);
        return place;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        return PoiStore.distance(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
    }

    /** A private space with its lock, as privateParkingSpace registers it. */
    public synchronized Space addSpace(User owner, Place place, String lockId, String spaceNo, String usrpsw, String syspsw) {
        for (Space space : spaces) {
            if (space.parkingLockId.equals(lockId)) {
                return null;
            }
        }
        Space space = new Space();
        space.id = 2001 + spaces.size();
        space.owner = owner;
        space.place = place;
        space.parkingLockId = lockId;
        space.parkingSpaceId = spaceNo;
        space.usrpsw = usrpsw;
        space.syspsw = syspsw;
        spaces.add(space);
        return space;
    }

    private JSONObject addSpace(User user, Map<String, String> form) throws JSONException {
        double latitude, longitude;
        try {
            latitude = Double.parseDouble(form.get("latitude"));
            longitude = Double.parseDouble(form.get("longitude"));
        } catch (NullPointerException | NumberFormatException e) {
            return reply(1, "invalid position");
        }
        String[] required = {"place.address", "parkingLockId", "parkingSpaceId", "usrpsw", "syspsw"};
        for (String field : required) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                return reply(1, "missing " + field);
            }
        }
        Space space = addSpace(user, place(form.get("place.address"), latitude, longitude), form.get("parkingLockId"),
                form.get("parkingSpaceId"), form.get("usrpsw"), form.get("syspsw"));
        return space == null ? reply(1, "lock already registered") : ok(new JSONObject().put("id", space.id));
    }

    private static JSONObject placeJson(Place place) throws JSONException {
        return new JSONObject().put("id", place.id).put("address", place.address)
                .put("latitude", place.latitude).put("longitude", place.longitude);
    }

    /** The user's spaces as their owner sees them (0 idle, 2 listed, 3 booked) and the ones they booked (1). */
    private JSONObject mySpaces(User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (Space space : spaces) {
            boolean lessee = space.booked() && space.lessee == user;
            if (space.owner != user && !lessee) {
                continue;
            }
            int stat = lessee ? 1 : space.booked() ? 3 : space.listed ? 2 : 0;
            JSONObject json = new JSONObject().put("privateParkingSpace", new JSONObject().put("id", space.id)
                    .put("parkingLockId", space.parkingLockId).put("parkingSpaceId", space.parkingSpaceId)
                    .put("usrpsw", space.usrpsw).put("syspsw", lessee ? "" : space.syspsw).put("stat", stat)
                    .put("place", placeJson(space.place)));
            if (space.listed) {
                json.put("mandateBegin", space.mandateBegin).put("mandateLength", space.mandateLength)
                        .put("mandatePrice", space.mandatePrice);
            }
            if (stat == 3) {
                json.put("lesseeName", space.lessee.nickname).put("lesseeContacts", space.lessee.mobile)
                        .put("lesseeCarNumber", space.lessee.carNumber);
            } else if (stat == 1) {
                json.put("lessorName", space.owner.nickname).put("lessorContacts", space.owner.mobile);
            }
            if (stat == 1 || stat == 3) {
                json.put("bookBegin", space.bookBegin).put("bookLength", space.bookLength)
                        .put("orderId", space.order.orderId);
            }
            list.put(json);
        }
        return ok(list);
    }

    /** mandateParkingSpace (with its form) or unMandateParkingSpace (form null): owner only, never while booked. */
    private JSONObject mandate(User user, Space space, Map<String, String> form) throws JSONException {
        if (space == null || space.owner != user) {
            return reply(1, "不是您的车位");
        }
        if (space.booked()) {
            return reply(1, "车位已出租，不能修改托管");
        }
        if (form == null) {
            space.listed = false;
            return reply(0, "ok");
        }
        try {
            long begin = Long.parseLong(form.get("mandatetime"));
            long length = Long.parseLong(form.get("mandateLength"));
            int price = Integer.parseInt(form.get("ppsMandatePrice"));
            if (begin <= 0 || length <= 0 || price <= 0) {
                return reply(1, "托管时间或价格无效");
            }
            space.mandateBegin = begin;
            space.mandateLength = length;
            space.mandatePrice = price;
            space.listed = true;
            return reply(0, "ok");
        } catch (NumberFormatException e) {
            return reply(1, "托管时间或价格无效");
        }
    }

    private JSONObject searchPlace(Map<String, String> form) throws JSONException {
        double latitude = Double.parseDouble(form.get("centerLat"));
        double longitude = Double.parseDouble(form.get("centerLng"));
        double radius = Double.parseDouble(form.get("searchRadius"));
        JSONArray list = new JSONArray();
        for (Place place : places) {
            boolean offered = false;
            for (Space space : spaces) {
                offered |= space.place == place && space.offered();
            }
            if (offered && distance(latitude, longitude, place.latitude, place.longitude) <= radius) {
                list.put(placeJson(place));
            }
        }
        return ok(list);
    }

    private JSONObject searchSpace(String placeId) throws JSONException {
        JSONArray list = new JSONArray();
        for (Space space : spaces) {
            if (String.valueOf(space.place.id).equals(placeId) && space.offered()) {
                list.put(new JSONObject().put("mandatePrice", space.mandatePrice).put("mandateBegin", space.mandateBegin)
                        .put("mandateLength", space.mandateLength).put("privateParkingSpace",
                                new JSONObject().put("id", space.id).put("parkingSpaceId", space.parkingSpaceId)));
            }
        }
        return ok(list);
    }

    /** A booking inside the space's window, paid from the lessee's balance (price per hour). */
    public synchronized JSONObject book(User user, Space space, String bookBegin, String bookLength) throws JSONException {
        if (space == null || !space.offered()) {
            return reply(1, "车位不可预订");
        }
        if (space.owner == user) {
            return reply(1, "不能预订自己的车位");
        }
        long begin, length;
        try {
            begin = Long.parseLong(bookBegin);
            length = Long.parseLong(bookLength);
        } catch (NumberFormatException e) {
            return reply(1, "预订时间无效");
        }
        if (length <= 0 || begin < space.mandateBegin || begin + length > space.mandateBegin + space.mandateLength) {
            return reply(1, "预订时间不在托管时段内");
        }
        double cost = space.mandatePrice * length / 3600000.0;
        if (user.balance < cost) {
            return reply(14, "余额不足");
        }
        user.balance -= cost;
        Order order = newOrder(user, "TYPE_PRIVATE");
        order.bookLength = length;
        order.transAmount = cost;
        order.transStatus = "TRADE_SUCCESS";
        order.place = placeJson(space.place);
        space.lessee = user;
        space.bookBegin = begin;
        space.bookLength = length;
        space.order = order;
        return reply(0, "预订成功");
    }

    /** A pending top-up, signed for the payment channel; the balance rises only once it is paid. */
    private JSONObject signPayOrder(User user, String channel, String totalFee) throws JSONException {
        int fee;
        try {
            fee = Integer.parseInt(totalFee);
        } catch (NumberFormatException e) {
            fee = 0;
        }
        if (fee <= 0) {
            return reply(1, "invalid total_fee");
        }
        Recharge recharge = new Recharge();
        recharge.tradeNo = "R" + System.currentTimeMillis() + recharges.size();
        recharge.user = user;
        recharge.channel = channel;
        recharge.totalFee = fee;
        recharges.add(recharge);
        if (channel.equals("alipay")) {
            String order = "partner=\"pokebao\"&out_trade_no=\"" + recharge.tradeNo + "\"&subject=\"泊客宝充值\"&total_fee=\""
                    + fee + "\"";
            return ok(order + "&sign=\"" + sign(order) + "\"&sign_type=\"MD5\"");
        }
        String nonce = Long.toHexString(mRandom.nextLong());
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        JSONObject pay = new JSONObject().put("appid", "YOUR_WECHAT_APP_ID").put("partnerid", "pokebao")
                .put("prepayid", recharge.tradeNo).put("app_package", "Sign=WXPay").put("noncestr", nonce)
                .put("timestamp", timestamp);
        return ok(pay.put("sign", sign(pay.toString())).toString());
    }

    private String sign(String content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((content + mSecret).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject saveCarNumber(User user, String carNumber) throws JSONException {
        if (carNumber == null || !carNumber.matches("[\u4e00-\u9fa5][A-Z][A-Z_0-9]{5}")) {
            return reply(1, "invalid car number");
        }
        user.carNumber = carNumber;
        return reply(0, "saved");
    }
}
