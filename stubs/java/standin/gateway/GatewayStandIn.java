/*
 * Stand-in for the gateway server the app talks to (not the real server, which cannot be had):
 * a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that answers the endpoints the
 * app calls. It opens the app's enc{data,key} bodies with the gateway's private key
 * (gateway_private_key.der beside this file; the app ships the public key as
 * res/raw/gateway_public_key), creates users and issues their activation QR payloads, derives each
 * token from tac, serial and registration code with the app's token SDK on activation, checks the
 * OTPs and signature OTPs it receives, creates pending login and transaction requests and hands
 * out their push payloads, records the approvals, the bio-hash bindings and the push tokens, and
 * serves files from a folder under /files/.
 *
 * Run: java -cp <classes>:<deps> standin.gateway.GatewayStandIn [port|0] [files folder]
 * It prints its URL, then reads commands from standard input:
 *   user <uid> <gid> <HOTP|TOTP> <name...>     prints the activation QR payload
 *   login|tx <uid> <gid> <key=value>...         prints the push payload of a new request
 *   status <ref>      tokens      quit
 */
package standin.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class GatewayStandIn implements HttpHandler {
    public enum Suite { HOTP, TOTP }

    public enum RequestType { LOGIN, TX }

    static final String ACTIVATION = "/ezwsrest/rest/engine/softtk/m/actmp";
    static final String PULL_DETAIL = "/ezwsrest/rest/engine/auth/tx/secpulldetail";
    static final String APPROVAL = "/ezwsrest/rest/engine/auth/tx/secapproval";
    static final String BIND_DATA = "/ezwsrest/rest/engine/softtk/m/secsavetkbinddata";
    static final String PUSH_REGISTRATION = "/ezcommsgr-app/rest/engine/push/amazon/regPushAppDevOpen";
    private static final String KEY_FILE = "stubs/java/standin/gateway/gateway_private_key.der";

    private static final class User {
        String uid, gid, tac, sno, bioHash = "";
        ServerToken token;
    }

    private static final class Request {
        String uid, gid, json;
        List<String> keys, values;
        int status;
    }

    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, Request> requests = new HashMap<String, Request>();
    private final List<String> pushTokens = new ArrayList<String>();
    private final SecureRandom random = new SecureRandom();
    private final PrivateKey privateKey;
    private final File filesDir;
    private HttpServer server;

    private GatewayStandIn(File filesDir) throws Exception {
        this.filesDir = filesDir;
        InputStream in = GatewayStandIn.class.getResourceAsStream("gateway_private_key.der");
        byte[] der = in != null ? readAll(in) : Files.readAllBytes(new File(KEY_FILE).toPath());
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    public static GatewayStandIn start(int port) throws Exception {
        return start(port, null);
    }

    /** Starts on 127.0.0.1 at the port (0: any free one), serving GET /files/name from filesDir. */
    public static GatewayStandIn start(int port, File filesDir) throws Exception {
        GatewayStandIn gateway = new GatewayStandIn(filesDir);
        gateway.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        gateway.server.createContext("/", gateway);
        gateway.server.start();
        return gateway;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Creates (or renews) a user with a fresh activation code and returns the QR payload for it. */
    public synchronized String createUser(String uid, String gid, String name, Suite suite) {
        User user = new User();
        user.uid = uid;
        user.gid = gid;
        // 8 random digits, the suite (HOTP or TOTP, 6 digits, SHA-1, 3DES) and the UPC-A check digit
        String digits = String.format("%08d", random.nextInt(100000000)) + (suite == Suite.TOTP ? "050" : "010");
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
        }
        user.tac = digits + (10 - sum % 10) % 10;
        users.put(key(uid, gid), user);
        String json = "{\"uid\":" + Json.quote(uid) + ",\"gid\":" + Json.quote(gid) + ",\"tac\":" + Json.quote(user.tac)
                + ",\"gnm\":" + Json.quote(name) + ",\"url\":" + Json.quote(url()) + "}";
        return base64(json);
    }

    /** Creates a pending login or transaction request showing the fields; returns its push payload. */
    public synchronized String createRequest(String uid, String gid, RequestType type, Map<String, String> fields) {
        if (!users.containsKey(key(uid, gid))) {
            throw new IllegalArgumentException("no user " + uid + " in group " + gid);
        }
        Request request = new Request();
        request.uid = uid;
        request.gid = gid;
        String ref = String.format("TX%016X", random.nextLong());
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            msg.append(msg.length() == 0 ? "" : ",").append(Json.quote(field.getKey())).append(':').append(Json.quote(field.getValue()));
        }
        request.json = "{\"rc\":\"0\",\"s\":\"0\",\"uid\":" + Json.quote(uid) + ",\"gid\":" + Json.quote(gid) + ",\"ref\":"
                + Json.quote(ref) + ",\"t\":\"" + (type == RequestType.LOGIN ? 1 : 2) + "\",\"msg\":{" + msg
                + "},\"f\":{\"txRKey\":[],\"txUBio\":0}}";
        // the app signs the values in the order their quoted keys first appear in this text
        TreeMap<Integer, String> ordered = new TreeMap<Integer, String>();
        for (String key : fields.keySet()) {
            ordered.put(request.json.indexOf("\"" + key + "\""), key);
        }
        request.keys = new ArrayList<String>(ordered.values());
        request.values = new ArrayList<String>();
        for (String key : request.keys) {
            request.values.add(fields.get(key));
        }
        requests.put(ref, request);
        return base64("{\"ref\":" + Json.quote(ref) + ",\"uid\":" + Json.quote(uid) + ",\"gid\":" + Json.quote(gid) + "}");
    }

    /** 0 pending, 1 approved, 2 denied, -1 no such request. */
    public synchronized int status(String ref) {
        Request request = requests.get(ref);
        return request == null ? -1 : request.status;
    }

    /** The push tokens the app registered, in order. */
    public synchronized List<String> registeredTokens() {
        return new ArrayList<String>(pushTokens);
    }

    /** The serial of the user's activated token, or null before activation. */
    public synchronized String tokenSerial(String uid, String gid) {
        User user = users.get(key(uid, gid));
        return user == null || user.token == null ? null : user.sno;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/") && exchange.getRequestMethod().equals("GET")) {
                String name = path.substring(7);
                File file = filesDir == null ? null : new File(filesDir, name);
                if (file == null || name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
                    send(exchange, 404, "not found");
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
                }
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 404, "not found");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String answer;
            synchronized (this) {
                if (path.equals(ACTIVATION)) {
                    answer = activate(open(body));
                } else if (path.equals(PULL_DETAIL)) {
                    answer = pullDetail(open(body));
                } else if (path.equals(APPROVAL)) {
                    answer = approve(open(body));
                } else if (path.equals(BIND_DATA)) {
                    answer = bindData(open(body));
                } else if (path.equals(PUSH_REGISTRATION)) {
                    answer = registerPush(body);
                } else {
                    send(exchange, 404, "not found");
                    return;
                }
            }
            System.out.println("gateway stand-in: " + path + " -> " + answer);
            send(exchange, 200, answer);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        }
    }

    /** The plain request inside enc{data,key}, or null when it cannot be opened. */
    private Map<String, Object> open(String body) {
        try {
            String text = body.trim();
            int comma = text.indexOf(',');
            if (!text.startsWith("enc{") || !text.endsWith("}") || comma < 0) {
                return null;
            }
            byte[] data = Base64.getMimeDecoder().decode(text.substring(4, comma));
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] key = rsa.doFinal(Base64.getMimeDecoder().decode(text.substring(comma + 1, text.length() - 1)));
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            return Json.parseObject(new String(aes.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("gateway stand-in: cannot open the request: " + e);
            return null;
        }
    }

    private String activate(Map<String, Object> in) {
        if (in == null || text(in, "uid") == null || text(in, "gid") == null) {
            return activation(-2, "Bad parameter.");
        }
        if (!hasGroup(text(in, "gid"))) {
            return activation(-20, "Invalid group is not found.");
        }
        User user = users.get(key(text(in, "uid"), text(in, "gid")));
        if (user == null) {
            return activation(-2, "Bad parameter.");
        }
        ServerToken token;
        try {
            token = ServerToken.derive(user.tac, text(in, "sno"), text(in, "rc"));
        } catch (Exception e) {
            return activation(-2, "Bad parameter.");
        }
        if (token == null) {
            return activation(-7, "Invalid registration code.");
        }
        user.token = token;
        user.sno = text(in, "sno");
        return activation(0, "OK");
    }

    private String pullDetail(Map<String, Object> in) throws Exception {
        Request request = in == null ? null : requests.get(text(in, "txref"));
        int rc = check(in, request);
        if (rc == 0 && !users.get(key(request.uid, request.gid)).token.checkOtp(text(in, "otp"))) {
            rc = -7;
        }
        return rc == 0 ? request.json : "{\"rc\":\"" + rc + "\"}";
    }

    private String approve(Map<String, Object> in) throws Exception {
        Request request = in == null ? null : requests.get(text(in, "txref"));
        int rc = check(in, request);
        String status = in == null ? null : text(in, "txstat");
        if (rc == 0 && !"1".equals(status) && !"2".equals(status)) {
            rc = -2;
        }
        if (rc == 0) {
            User user = users.get(key(request.uid, request.gid));
            List<String> fields = new ArrayList<String>(request.values);
            fields.add(user.bioHash);
            if (!user.token.checkSignature(fields.toArray(new String[0]), text(in, "otp"))) {
                rc = -7;
            }
        }
        if (rc != 0) {
            return "{\"rc\":\"" + rc + "\"}";
        }
        request.status = Integer.parseInt(status);
        return "{\"rc\":\"0\",\"authStatus\":\"" + status + "\"}";
    }

    /** 0, or the return code for a request that is unknown, not this user's, decided, or whose token is not active. */
    private int check(Map<String, Object> in, Request request) {
        if (in == null) {
            return -2;
        }
        if (request == null || !request.uid.equalsIgnoreCase(text(in, "actionby")) || request.status != 0) {
            return -104;
        }
        if (text(in, "otp") == null) {
            return -2;
        }
        return users.get(key(request.uid, request.gid)).token == null ? -5 : 0;
    }

    @SuppressWarnings("unchecked")
    private String bindData(Map<String, Object> in) {
        Object sno = in == null ? null : in.get("sno");
        Object type = in == null ? null : in.get("datatype");
        Object value = in == null ? null : in.get("dataval");
        if (!(sno instanceof List) || !(type instanceof List) || !(value instanceof List)
                || ((List<Object>) type).isEmpty() || ((List<Object>) value).isEmpty()) {
            return "{\"returnCode\":-2}";
        }
        Object op = ((List<Object>) type).get(0);
        if (!"FV".equals(op) && !"N".equals(op)) {
            return "{\"returnCode\":-2}";
        }
        Object hash = ((List<Object>) value).get(0);
        for (User user : users.values()) {
            if (user.sno != null && ((List<Object>) sno).contains(user.sno)) {
                user.bioHash = "FV".equals(op) && hash != null ? hash.toString() : "";
            }
        }
        return "{\"returnCode\":0}";
    }

    private String registerPush(String body) {
        Map<String, Object> in;
        try {
            in = Json.parseObject(body);
        } catch (IllegalArgumentException e) {
            return "{\"code\":\"BAD_REQUEST\"}";
        }
        String token = text(in, "deviceToken");
        if (token == null || token.isEmpty()) {
            return "{\"code\":\"BAD_REQUEST\"}";
        }
        if (!pushTokens.contains(token)) {
            pushTokens.add(token);
        }
        return "{\"code\":\"SUCCESS_OK\"}";
    }

    private boolean hasGroup(String gid) {
        for (User user : users.values()) {
            if (user.gid.equals(gid)) {
                return true;
            }
        }
        return false;
    }

    private static String activation(int code, String message) {
        return "{\"returnCode\":\"" + code + "\",\"returnMessage\":" + Json.quote(message) + "}";
    }

    private static String key(String uid, String gid) {
        return uid.toLowerCase() + "\n" + gid;
    }

    private static String text(Map<String, Object> in, String name) {
        Object value = in.get(name);
        return value == null ? null : value.toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        GatewayStandIn gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println(gateway.url());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] word = line.trim().split("\\s+");
            try {
                if (word[0].equals("user") && word.length >= 5) {
                    String name = line.trim().split("\\s+", 5)[4];
                    System.out.println(gateway.createUser(word[1], word[2], name, Suite.valueOf(word[3].toUpperCase())));
                } else if ((word[0].equals("login") || word[0].equals("tx")) && word.length >= 3) {
                    Map<String, String> fields = new LinkedHashMap<String, String>();
                    for (int i = 3; i < word.length; i++) {
                        int eq = word[i].indexOf('=');
                        fields.put(word[i].substring(0, Math.max(eq, 0)), word[i].substring(eq + 1));
                    }
                    String push = gateway.createRequest(word[1], word[2],
                            word[0].equals("login") ? RequestType.LOGIN : RequestType.TX, fields);
                    System.out.println(push + "\nref " + Json.parseObject(new String(Base64.getDecoder().decode(push),
                            StandardCharsets.UTF_8)).get("ref"));
                } else if (word[0].equals("status") && word.length == 2) {
                    System.out.println(gateway.status(word[1]));
                } else if (word[0].equals("tokens")) {
                    System.out.println(gateway.registeredTokens());
                } else if (word[0].equals("quit")) {
                    break;
                } else if (!word[0].isEmpty()) {
                    System.out.println("commands: user <uid> <gid> <HOTP|TOTP> <name>, login|tx <uid> <gid> <key=value>..., status <ref>, tokens, quit");
                }
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
        if (line == null) {
            // no more input: keep serving until the process is stopped
            Thread.currentThread().join();
        }
        gateway.stop();
    }
}
