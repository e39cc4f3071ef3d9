// Stand-in for the app's backend API (/api_v2): a small in-memory HTTP server for tests and the app's start.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    /** One request as the server saw it; body is {} when it had none (or no JSON). */
    public static final class Recorded {
        public final String method, path, deviceId, authorization;
        public final JSONObject body;

        Recorded(String method, String path, String deviceId, String authorization, JSONObject body) {
            this.method = method;
            this.path = path;
            this.deviceId = deviceId;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private static final class Account {
        final long id;
        String phone = "";
        final Map<String, String> thirdIds = new HashMap<>(); // platform -> open_id

        Account(long id) {
            this.id = id;
        }
    }

    /** A non-zero reply. */
    private static final class Fail extends Exception {
        final int code;
        final JSONObject data;

        Fail(int code, String message, JSONObject data) {
            super(message);
            this.code = code;
            this.data = data;
        }

        Fail(int code, String message) {
            this(code, message, new JSONObject());
        }
    }

    /** A bind ticket (id = account) or a sent SMS code (value = code), valid until expiresAt. */
    private record Expiring(long id, String value, long expiresAt) {
        boolean live() {
            return expiresAt >= System.currentTimeMillis();
        }
    }

    private static final Pattern CARRIER_TOKEN = Pattern.compile("pns-(\\d{11})-.+");

    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[32];
    private final String authSdkSecret = randomHex(16);
    private KeyPair alipayKeys; // made on the first Alipay order
    private final HttpServer http;

    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private long nextId = 10001;
    private long orderSeq;
    private final Map<String, Expiring> tickets = new HashMap<>();
    private final Map<String, Expiring> liveSms = new HashMap<>(); // phone -> unused code
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, Fail> failures = new HashMap<>();
    private final List<Recorded> requests = new ArrayList<>();

    private BackendServer() throws IOException {
        random.nextBytes(key);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the loopback address and a free port. */
    public static BackendServer start() {
        try {
            return new BackendServer();
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    public String baseUrl() {
        InetSocketAddress a = http.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<Recorded> requests() {
        return new ArrayList<>(requests);
    }

    /** The last code sent to that phone, or null. */
    public synchronized String smsCode(String phone) {
        return lastSms.get(phone);
    }

    /** That path answers this failure until clearFailures(). */
    public synchronized void fail(String path, int code, String message) {
        failures.put(path, new Fail(code, message));
    }

    public synchronized void clearFailures() {
        failures.clear();
    }

    /** The documents the agreement pages load: path -> title. */
    private static final Map<String, String> DOCUMENTS = Map.of(
            "/privacy", "隐私政策", "/user-agreement", "用户协议", "/minors-protection", "未成年人信息保护规则");

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String title = DOCUMENTS.get(path);
        if (title != null && ex.getRequestMethod().equals("GET")) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                    + title + "</h1></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html);
            return;
        }
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body;
        try {
            body = raw.isBlank() ? new JSONObject() : new JSONObject(raw);
        } catch (JSONException e) {
            body = new JSONObject();
        }
        Recorded r = new Recorded(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("X-Device-ID"),
                ex.getRequestHeaders().getFirst("Authorization"), body);
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            synchronized (this) {
                requests.add(r);
                try {
                    if (failures.containsKey(path)) throw failures.get(path);
                    JSONObject data = route(r.method + " " + path, r);
                    if (data == null) {
                        status = 404;
                        reply.put("code", 404).put("message", "not found").put("data", new JSONObject());
                    } else {
                        reply.put("code", 0).put("message", "ok").put("data", data);
                    }
                } catch (Fail f) {
                    reply.put("code", f.code).put("message", f.getMessage()).put("data", f.data);
                }
            }
        } catch (Exception e) {
            status = 500;
            reply = new JSONObject(Map.of("code", 500, "message", String.valueOf(e)));
        }
        send(ex, status, "application/json; charset=utf-8", reply.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply data for a known route, or null for an unknown one. */
    private JSONObject route(String route, Recorded r) throws Exception {
        JSONObject b = r.body;
        switch (route) {
            case "GET /api_v2/phone/auth-token":
                return new JSONObject().put("auth_sdk_secret", authSdkSecret);
            case "POST /api_v2/phone/login":
                return session(accountWithPhone(carrierPhone(b)));
            case "POST /api_v2/auth/phone/bind":
                return bind(carrierPhone(b), b.optString("ticket"), null);
            case "POST /api_v2/user/bind/phone":
                return bind(carrierPhone(b), null, r.authorization);
            case "POST /api_v2/sms/send":
                return sendSms(b.optString("phone"));
            case "POST /api_v2/sms/login":
                return session(accountWithPhone(checkSms(b)));
            case "POST /api_v2/sms/bind": {
                String phone = checkSms(b);
                String ticket = b.optString("ticket");
                return bind(phone, ticket.isEmpty() ? null : ticket, r.authorization);
            }
            case "POST /api_v2/auth/wechat/oauth":
                return wechatOauth(b.optString("code"));
            case "POST /api_v2/auth/third/login":
                return thirdLogin(b.optString("platform"), b.optString("open_id"), b.optString("access_token"));
            case "POST /api_v2/pay/wechat/prepay":
            case "POST /api_v2/pay/alipay/order":
                sessionAccount(r.authorization);
                int amount = b.optInt("amount");
                if (amount <= 0) throw new Fail(2001, "金额无效");
                return route.contains("wechat") ? wechatPrepay() : alipayOrder(amount, b.optString("product_id"));
            case "POST /api_v2/app/launch":
            case "POST /api_v2/analytics/event":
                return new JSONObject(); // recorded in requests()
            case "GET /api_v2/experiments":
                return experiments(r.deviceId);
            default:
                return null;
        }
    }

    // ---- accounts and sessions ----

    private Account newAccount() {
        Account a = new Account(nextId++);
        accounts.put(a.id, a);
        return a;
    }

    private Account accountWithPhone(String phone) {
        for (Account a : accounts.values()) if (a.phone.equals(phone)) return a;
        Account a = newAccount();
        a.phone = phone;
        return a;
    }

    /** Login reply data; an account without a phone also gets a bind ticket. */
    private JSONObject session(Account a) throws JSONException {
        String head = b64(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString());
        String payload = b64(new JSONObject().put("uid", a.id).put("iat", System.currentTimeMillis() / 1000).toString());
        String jwt = head + "." + payload + "." + b64(hmac(head + "." + payload));
        JSONObject s = new JSONObject().put("user_id", a.id).put("username", "用户" + a.id)
                .put("avatar", "").put("phone", a.phone).put("token", jwt);
        if (a.phone.isEmpty()) {
            String ticket = randomHex(16);
            long expiresAt = System.currentTimeMillis() + 30 * 60_000L;
            tickets.put(ticket, new Expiring(a.id, ticket, expiresAt));
            s.put("ticket", ticket).put("ticket_expires_at", expiresAt);
        }
        return s;
    }

    /** The account of "Bearer <jwt>", or 8002. */
    private Account sessionAccount(String authorization) throws Fail {
        String[] parts = authorization == null || !authorization.startsWith("Bearer ")
                ? new String[0] : authorization.substring(7).trim().split("\\.");
        try {
            if (parts.length == 3 && MessageDigest.isEqual(b64(hmac(parts[0] + "." + parts[1])).getBytes(), parts[2].getBytes())) {
                String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                Account a = accounts.get(new JSONObject(payload).getLong("uid"));
                if (a != null) return a;
            }
        } catch (JSONException | IllegalArgumentException ignored) {
            // a bad token: 8002 below
        }
        throw sessionGone();
    }

    private static Fail sessionGone() {
        return new Fail(8002, "登录凭证已失效，请重新登录");
    }

    /** The phone inside a one-tap carrier token ("pns-<phone>-<nonce>"), or 1001. */
    private static String carrierPhone(JSONObject b) throws Fail {
        Matcher m = CARRIER_TOKEN.matcher(b.optString("access_token"));
        if (!m.matches()) throw new Fail(1001, "认证凭证无效");
        return m.group(1);
    }

    /** Binds phone to the ticket's account (ticket != null) or else to the Bearer session's account. */
    private JSONObject bind(String phone, String ticket, String authorization) throws Fail, JSONException {
        Account target;
        if (ticket != null) {
            Expiring t = tickets.get(ticket);
            if (t == null || !t.live()) throw sessionGone();
            target = accounts.get(t.id());
        } else {
            target = sessionAccount(authorization);
        }
        for (Account owner : accounts.values()) {
            if (owner == target || !owner.phone.equals(phone)) continue;
            if (!owner.thirdIds.isEmpty()) throw new Fail(1004, "该手机号已绑定其他账号");
            throw new Fail(8001, "该手机号已注册，需确认", new JSONObject().put("confirm_token", randomHex(16)));
        }
        target.phone = phone;
        if (ticket == null) return new JSONObject();
        tickets.remove(ticket);
        return session(target);
    }

    // ---- SMS (this stands in for the SMS gateway) ----

    private JSONObject sendSms(String phone) throws Fail, JSONException {
        if (!phone.matches("1\\d{10}")) throw new Fail(1002, "手机号格式不正确");
        String code = String.format("%06d", random.nextInt(1_000_000));
        liveSms.put(phone, new Expiring(0, code, System.currentTimeMillis() + 300_000));
        lastSms.put(phone, code);
        System.out.println("[backend] SMS code for " + phone + ": " + code);
        return new JSONObject().put("expires_in", 300);
    }

    /** Checks and uses up the body's {phone, code}; returns the phone, or 1003. */
    private String checkSms(JSONObject b) throws Fail {
        String phone = b.optString("phone");
        Expiring sent = liveSms.get(phone);
        if (sent == null || !sent.live() || !sent.value().equals(b.optString("code"))) throw new Fail(1003, "验证码错误");
        liveSms.remove(phone);
        return phone;
    }

    // ---- third-party sign-in ----

    /** Plays WeChat's server: the same code always gives the same open_id. */
    private JSONObject wechatOauth(String code) throws Fail, JSONException {
        // WeChat rejects unknown, expired or reused codes with 40029, but this stub rejects only
        // an empty code and accepts any other code any number of times.
        if (code.isEmpty()) throw new Fail(40029, "invalid code");
        String openId = "o" + b64(hmac("wechat:" + code)).substring(0, 27);
        return new JSONObject().put("open_id", openId).put("access_token", randomHex(32))
                .put("expires_at", System.currentTimeMillis() / 1000 + 7200)
                .put("nickname", "微信用户" + openId.substring(24))
                .put("avatar", "https://wx.example/avatar/" + openId);
    }

    private JSONObject thirdLogin(String platform, String openId, String accessToken) throws Fail, JSONException {
        if (!platform.matches("wechat|qq") || openId.isEmpty() || accessToken.isEmpty()) {
            throw new Fail(1001, "第三方登录参数无效");
        }
        for (Account a : accounts.values()) if (openId.equals(a.thirdIds.get(platform))) return session(a);
        Account a = newAccount();
        a.thirdIds.put(platform, openId);
        return session(a);
    }

    // ---- payments ----

    private String orderNo(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", ++orderSeq);
    }

    private JSONObject wechatPrepay() throws JSONException {
        TreeMap<String, String> p = new TreeMap<>(Map.of("appid", "YOUR_WECHAT_APP_ID",
                "partnerid", "YOUR_WECHAT_MCH_ID", "prepayid", "wx" + randomHex(14), "package", "Sign=WXPay",
                "noncestr", randomHex(16), "timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        // WeChat's HMAC-SHA256 app signature: the sorted pairs, then "&key=<merchant key>".
        String sign = HexFormat.of().withUpperCase().formatHex(hmac(join(p, false) + "&key=" + HexFormat.of().formatHex(key)));
        return new JSONObject(p).put("sign", sign).put("order_no", orderNo("WX"));
    }

    /** An app-pay order string signed RSA2 (SHA256withRSA) like a merchant server does. */
    private JSONObject alipayOrder(int amount, String productId) throws Exception {
        String orderNo = orderNo("AL");
        JSONObject biz = new JSONObject().put("out_trade_no", orderNo)
                .put("total_amount", String.format("%d.%02d", amount / 100, amount % 100))
                .put("subject", productId.isEmpty() ? "充值" : productId).put("product_code", "QUICK_MSECURITY_PAY");
        TreeMap<String, String> p = new TreeMap<>(Map.of("app_id", "YOUR_ALIPAY_APP_ID",
                "method", "alipay.trade.app.pay", "charset", "utf-8", "sign_type", "RSA2", "version", "1.0",
                "timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "biz_content", biz.toString()));
        // A real merchant signs with the private key whose public half is registered with Alipay,
        // but this stub makes its own key pair on each server, so Alipay would not accept these
        // signatures.
        if (alipayKeys == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048, random);
            alipayKeys = gen.generateKeyPair();
        }
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(alipayKeys.getPrivate());
        rsa.update(join(p, false).getBytes(StandardCharsets.UTF_8));
        String sign = URLEncoder.encode(Base64.getEncoder().encodeToString(rsa.sign()), StandardCharsets.UTF_8);
        return new JSONObject().put("order_no", orderNo).put("order_info", join(p, true) + "&sign=" + sign);
    }

    private static String join(TreeMap<String, String> p, boolean encode) {
        return p.entrySet().stream().map(e -> e.getKey() + "="
                + (encode ? URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8) : e.getValue()))
                .collect(Collectors.joining("&"));
    }

    // ---- experiments ----

    private static JSONObject experiments(String deviceId) throws JSONException {
        JSONObject groups = new JSONObject();
        JSONObject params = new JSONObject();
        if (deviceId != null && !deviceId.isEmpty()) {
            boolean b = Math.floorMod(("aa.login_page:" + deviceId).hashCode(), 2) == 1;
            groups.put("aa.login_page", b ? "B" : "A");
            params.put("aa.login_page", b);
        }
        return new JSONObject().put("experiments", groups).put("params", params);
    }

    // ---- helpers ----

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String b64(String text) {
        return b64(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
