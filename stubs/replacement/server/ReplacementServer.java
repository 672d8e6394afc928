/*
 * Stands in for the app's server: the route-sharing, group, review, star, live-position and photo-token
 * endpoints (cr.service.example/cr/jspp/*.jsp), the feedback endpoint (www.feedback.example), the pay
 * endpoints (www.service.example/z3/jsp2/payjs/*, www.pay-server.example's AlipayWap page, payjs.cn's
 * /api/native) and the qiniu photo store that the qiniu stand-in uploads to (GET /qiniu/<key> serves a
 * stored photo, as the photo host does). A small working replacement
 * on 127.0.0.1 with its storage in memory; the app reaches it through the system property
 * chinadriving.server, which start() sets. Paths stay as the app names them, so they tell the hosts apart.
 * It also serves the privacy page (privacy.example/policy/index.html) that ShowPrivacyActivity shows.
 * Billing is a stand-in too: no payment can be made here, so checkPay answers unpaid (err 0, ltm 0) unless
 * a test recorded a payment with recordPayment.
 */
package replacement.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class ReplacementServer {
    private static String baseUrl;

    private static final Map<Long, JSONObject> routes = new HashMap<>();        // srid -> SharedRouteBean keys
    private static final Map<Long, Map<Long, Long>> shares = new HashMap<>();   // srid -> (sgid, 0 = everyone -> share time)
    private static final Map<Long, JSONObject> groups = new HashMap<>();        // sgid -> GroupBean keys
    private static final Map<Long, Set<String>> members = new HashMap<>();      // sgid -> aids
    private static final Map<Long, List<JSONObject>> reviews = new HashMap<>(); // srid -> ReviewBean keys
    private static final Map<Long, Set<String>> stars = new HashMap<>();        // srid -> aids that starred it
    private static final Map<Long, List<Object>> groupMarkers = new HashMap<>(); // sgid -> MarkerBean keys
    private static final Map<String, List<Object>> live = new HashMap<>();      // ai -> LocationBean bodies
    private static final List<Map<String, String>> feedback = new ArrayList<>();
    private static final Set<String> tokens = new HashSet<>();                  // qiniu upload tokens issued
    private static final Map<String, byte[]> photos = new HashMap<>();          // qiniu key -> bytes
    private static final Map<String, Long> payments = new HashMap<>();          // ai -> paid until (ms)
    private static final Map<String, JSONObject> orders = new HashMap<>();      // payjs order id -> order
    private static final String merchantKey = UUID.randomUUID().toString();     // signs the pay calls
    private static final int PRICE_FEN = 600;
    // Ids start above 1000: the app takes a route's srid up to 1000 as not shared (MyRouteListFragment.onActivityResult).
    private static long lastId = 1000, lastTime;

    private ReplacementServer() {
    }

    /** Starts the server once, points the app at it (chinadriving.server) and returns its base URL. */
    public static synchronized String start() {
        if (baseUrl == null) {
            try {
                final HttpServer server = HttpServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", ReplacementServer::handle);
                // The dispatcher thread inherits daemon status from the thread that starts it, so the
                // server never keeps the JVM alive.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("replacement server did not start", e);
            }
        }
        System.setProperty("chinadriving.server", baseUrl);
        return baseUrl;
    }

    /** For tests only: the one way a payment gets recorded (checkPay then answers paid until then). */
    public static synchronized void recordPayment(String accountId, long paidUntilMillis) {
        payments.put(accountId, paidUntilMillis);
    }

    /** For tests only: the feedback received so far, each as its query parameters. */
    public static synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/qiniu/")) {
            // the photo host: a stored photo by its key, as the qiniu stand-in uploaded it
            byte[] photo;
            synchronized (ReplacementServer.class) {
                photo = photos.get(path.substring("/qiniu/".length()));
            }
            // Every photo is served as image/jpeg, whatever type it was uploaded with. The qiniu
            // store serves a file with the MIME type it stored it under.
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(photo == null ? 404 : 200, photo == null ? -1 : photo.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (photo != null) out.write(photo);
            }
            return;
        }
        int status = 200;
        String reply;
        try {
            reply = answer(path, q, body, exchange.getRequestHeaders().getFirst("Authorization"));
            if (reply == null) {
                status = 404;
                reply = "{\"error\":\"no such path\"}";
            }
        } catch (Refused e) {
            status = e.status;
            reply = e.getMessage();
        } catch (RuntimeException e) {
            status = 500;
            reply = "{\"error\":\"" + e + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        boolean html = path.endsWith(".html") || path.endsWith("AlipayWap.jsp");
        exchange.getResponseHeaders().set("Content-Type",
                (html ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized String answer(String path, Map<String, String> q, byte[] bytes,
                                              String authorization) {
        String body = new String(bytes, StandardCharsets.UTF_8);
        switch (path) {
            case "/cr/jspp/qiniu/GetQiniuToken.jsp": {
                String token = "up:" + UUID.randomUUID();
                tokens.add(token);
                JSONObject tk = new JSONObject();
                tk.put("tk", token);
                return tk.toJSONString();
            }
            case "/qiniu/upload": { // the qiniu stand-in's put: bytes under key, token in "UpToken <token>"
                String token = authorization == null ? "" : authorization.replaceFirst("^UpToken ", "");
                if (!tokens.contains(token)) throw new Refused(401, "{\"error\":\"bad token\"}");
                photos.put(q.get("key"), bytes);
                JSONObject stored = new JSONObject();
                stored.put("key", q.get("key"));
                // The hash here is the MD5 of the bytes in hex. qiniu answers with its own etag of
                // the file, which is not an MD5.
                stored.put("hash", md5(bytes));
                return stored.toJSONString();
            }
            case "/cr/jspp/uploadRouteToShare.jsp": {
                JSONObject route = JSON.parseObject(body);
                long srid = ++lastId;
                route.put("srid", srid);
                routes.put(srid, route);
                shares.put(srid, new LinkedHashMap<>());
                return response(0, String.valueOf(srid), 1, now());
            }
            case "/cr/jspp/shareRouteWithGroup.jsp": {
                long srid = number(q, "ri"), sgid = number(q, "gi");
                if (!routes.containsKey(srid)) return response(1, "no such route", -1, 0);
                if (sgid != 0 && !groups.containsKey(sgid)) return response(1, "no such group", -1, 0);
                Map<Long, Long> shared = shares.get(srid);
                if (shared.containsKey(sgid)) return response(0, "already shared", 0, shared.get(sgid));
                shared.put(sgid, now());
                return response(0, String.valueOf(srid), 1, shared.get(sgid));
            }
            case "/cr/jspp/getSharedRoutes2.jsp": {
                long sgid = number(q, "gi"), since = number(q, "st");
                List<JSONObject> list = new ArrayList<>();
                for (Map.Entry<Long, Map<Long, Long>> e : shares.entrySet()) {
                    Long shareTime = e.getValue().get(sgid);
                    if (shareTime != null && shareTime > since) {
                        JSONObject route = withCounts(e.getKey());
                        route.put("sgid", sgid);
                        route.put("sht", shareTime);
                        list.add(route);
                    }
                }
                list.sort(Comparator.comparingLong(r -> r.getLongValue("sht")));
                long newest = list.isEmpty() ? 0 : list.get(list.size() - 1).getLongValue("sht");
                // A full load (st 0) comes newest first, newer routes oldest first: the lists take the
                // newest share time from the first or the last element (AllRoutesFragment:186).
                if (since == 0) Collections.reverse(list);
                return response(0, JSON.toJSONString(list), list.size(), newest);
            }
            case "/cr/jspp/getSharedRouteDetail.jsp": {
                long srid = number(q, "ri");
                if (!routes.containsKey(srid)) return response(1, "no such route", 0, 0);
                return response(0, withCounts(srid).toJSONString(), 1, 0);
            }
            case "/cr/jspp/renameSharedRoute.jsp": {
                JSONObject route = routes.get(number(q, "ri"));
                if (route == null) return response(1, "no such route", 0, 0);
                route.put("rnm", q.get("nm"));
                route.put("dsc", q.get("dc"));
                route.put("rtp", number(q, "tp"));
                return response(0, "renamed", 1, 0);
            }
            case "/cr/jspp/uploadGroupBuilding.jsp": {
                JSONObject group = JSON.parseObject(body);
                for (JSONObject g : groups.values()) {
                    if (g.getString("gno").equals(group.getString("gno"))) return response(0, "exists", 0, 0);
                }
                long sgid = ++lastId;
                group.put("sgid", sgid);
                group.put("mkt", now());
                groups.put(sgid, group);
                members.put(sgid, new HashSet<>(Collections.singleton(group.getString("aid"))));
                return response(0, String.valueOf(sgid), 1, group.getLongValue("mkt"));
            }
            case "/cr/jspp/uploadGroupJoining.jsp": {
                JSONObject joining = JSON.parseObject(body);
                for (JSONObject g : groups.values()) {
                    if (!g.getString("gno").equals(joining.getString("gno"))) continue;
                    if (!g.getString("pwd").equals(joining.getString("pwd"))) return response(1, "wrong password", -1, 0);
                    JSONObject reply = (JSONObject) g.clone();
                    reply.remove("pwd");
                    boolean added = members.get(g.getLongValue("sgid")).add(joining.getString("aid"));
                    return response(0, reply.toJSONString(), added ? 1 : 0, g.getLongValue("mkt"));
                }
                return response(0, "no such group", 10, 0);
            }
            case "/cr/jspp/leaveGroup.jsp": {
                JSONObject leaving = JSON.parseObject(body);
                long sgid = leaving.getLongValue("sgid");
                JSONObject reply = new JSONObject();
                reply.put("sgid", sgid);
                reply.put("gnm", leaving.getString("gnm"));
                Set<String> aids = members.get(sgid);
                if (aids == null || !aids.remove(leaving.getString("aid"))) return response(0, reply.toJSONString(), -10, 0);
                if (!aids.isEmpty()) return response(0, reply.toJSONString(), 1, 0);
                groups.remove(sgid);
                members.remove(sgid);
                groupMarkers.remove(sgid);
                for (Map<Long, Long> shared : shares.values()) shared.remove(sgid);
                return response(0, reply.toJSONString(), 2, 0);
            }
            case "/cr/jspp/uploadGroupRouteReview.jsp": {
                JSONObject review = JSON.parseObject(body);
                long srid = review.getLongValue("sid");
                if (!routes.containsKey(srid)) return response(1, "no such route", 0, 0);
                reviews.computeIfAbsent(srid, k -> new ArrayList<>()).add(review);
                return response(0, "reviewed", reviews.get(srid).size(), review.getLongValue("mkt"));
            }
            case "/cr/jspp/getSharedRouteReviews.jsp": {
                long since = number(q, "mt");
                JSONArray list = new JSONArray();
                for (JSONObject review : reviews.getOrDefault(number(q, "ri"), Collections.emptyList())) {
                    if (review.getLongValue("mkt") > since) list.add(review);
                }
                list.sort(Comparator.comparingLong(r -> ((JSONObject) r).getLongValue("mkt")));
                return response(0, list.toJSONString(), list.size(), 0);
            }
            case "/cr/jspp/uploadGroupRouteStar.jsp": {
                long srid = number(q, "ri");
                if (!routes.containsKey(srid)) return response(1, "no such route", 0, 0);
                Set<String> aids = stars.computeIfAbsent(srid, k -> new HashSet<>());
                if ("0".equals(q.get("st"))) aids.remove(q.get("ai"));
                else aids.add(q.get("ai"));
                return response(0, "starred", aids.size(), 0);
            }
            case "/cr/jspp/getStarsReviews.jsp": {
                long sgid = number(q, "gi");
                JSONArray list = new JSONArray();
                for (Map.Entry<Long, Map<Long, Long>> e : shares.entrySet()) {
                    if (!e.getValue().containsKey(sgid)) continue;
                    JSONObject route = withCounts(e.getKey());
                    JSONObject counts = new JSONObject();
                    counts.put("sid", e.getKey());
                    counts.put("str", route.get("sta"));
                    counts.put("rvw", route.get("rvw"));
                    counts.put("shr", route.get("shr"));
                    list.add(counts);
                }
                return response(0, list.toJSONString(), list.size(), 0);
            }
            case "/cr/jspp/shareMarkersToGroup.jsp": {
                long sgid = number(q, "gi");
                if (sgid != 0 && !groups.containsKey(sgid)) return response(1, "no such group", 0, 0);
                JSONArray markers = JSON.parseArray(body);
                groupMarkers.computeIfAbsent(sgid, k -> new ArrayList<>()).addAll(markers);
                return response(0, q.get("nn"), markers.size(), now());
            }
            case "/cr/jspp/uploadLivePosition.jsp": {
                List<Object> positions = live.computeIfAbsent(q.get("ai"), k -> new ArrayList<>());
                positions.add(JSON.parseObject(body));
                return response(0, q.get("ai"), positions.size(), number(q, "bt"));
            }
            case "/cr/jspp/doLiveBroadcast.jsp": {
                // do=0 stops the broadcast named by d: rno 1 stopped, 0 when there was none
                if (number(q, "do") != 0) return response(0, q.get("d"), live.containsKey(q.get("d")) ? 1 : 0, 0);
                return response(0, q.get("d"), live.remove(q.get("d")) != null ? 1 : 0, 0);
            }
            case "/z3/jsp2/androidFeedback.jsp": {
                feedback.add(q);
                return "{\"total\":1}";
            }
            case "/cr/jspp/checkPay.jsp": {
                Long paidUntil = payments.get(q.get("ai"));
                return response(0, paidUntil == null ? "no payment" : "paid", 0, paidUntil == null ? 0 : paidUntil);
            }
            case "/z3/jsp2/payjs/getPrice.jsp":
                return response(0, String.valueOf(PRICE_FEN), 1, 0);
            case "/z3/jsp2/payjs/getMD5.jsp":
                return response(0, sign(JSON.parseObject(body)), 1, 0);
            case "/z3/jsp2/payjs/verifySign.jsp": {
                JSONObject signed = JSON.parseObject(body);
                return response(0, "verified", sign(signed).equals(signed.getString("sign")) ? 1 : 0, 0);
            }
            case "/api/native": { // the payjs native (QR) order: an order that nobody can pay here
                JSONObject order = JSON.parseObject(body);
                JSONObject reply = new JSONObject();
                if (!sign(order).equals(order.getString("sign"))) {
                    reply.put("return_code", 0);
                    reply.put("return_msg", "sign error");
                    return reply.toJSONString();
                }
                String orderId = String.valueOf(++lastId);
                orders.put(orderId, order);
                reply.put("return_code", 1);
                reply.put("return_msg", "SUCCESS");
                reply.put("payjs_order_id", orderId);
                reply.put("out_trade_no", order.getString("out_trade_no"));
                reply.put("total_fee", order.get("total_fee"));
                // payjs answers with a WeChat Pay code_url and a link to a QR image in qrcode.
                // Here both lead to a local page that only shows the order as unpaid.
                reply.put("code_url", baseUrl + "/pay/order.html?id=" + orderId);
                reply.put("qrcode", baseUrl + "/pay/order.html?id=" + orderId);
                reply.put("sign", sign(reply));
                return reply.toJSONString();
            }
            case "/z3/jsp2/AlipayWap.jsp":
                return "<html><body><h3>" + esc(q.get("an")) + " " + esc(q.get("af")) + "</h3>"
                        + "<p>Price: " + PRICE_FEN / 100.0 + "</p><p>No payment can be made here.</p>"
                        + "<p><a href=\"" + esc(q.get("cb")) + "\">Check payment</a></p>"
                        + "<p><a href=\"" + esc(q.get("mc")) + "\">Cancel</a></p></body></html>";
            case "/pay/alipayWap7Success.html":
                return "<html><body><script>injectedObject.confirm('1');</script></body></html>";
            case "/pay/alipayWap7Fail.html":
                return "<html><body><script>injectedObject.confirm('0');</script></body></html>";
            case "/policy/index.html": // the privacy page that ShowPrivacyActivity shows
                return "<html><body><h3>Privacy policy</h3><p>Routes, markers and photos stay on the phone"
                        + " unless you share them; shared routes and live positions go to the app's server.</p>"
                        + "</body></html>";
            case "/pay/order.html": {
                JSONObject order = orders.get(q.get("id"));
                if (order == null) return null;
                return "<html><body><p>Order " + esc(q.get("id")) + ": " + esc(order.getString("body"))
                        + ", unpaid. No payment can be made here.</p></body></html>";
            }
            default:
                return null;
        }
    }

    /** The stored route with its current star, review and share counts. */
    private static JSONObject withCounts(long srid) {
        JSONObject route = (JSONObject) routes.get(srid).clone();
        route.put("sta", stars.getOrDefault(srid, Collections.emptySet()).size());
        route.put("rvw", reviews.getOrDefault(srid, Collections.emptyList()).size());
        route.put("shr", shares.get(srid).size());
        return route;
    }

    /** A ResponseBean reply: {err, msg, rno, ltm}. */
    private static String response(int err, String msg, int rno, long ltm) {
        JSONObject reply = new JSONObject(true);
        reply.put("err", err);
        reply.put("msg", msg);
        reply.put("rno", rno);
        reply.put("ltm", ltm);
        return reply.toJSONString();
    }

    private static long number(Map<String, String> q, String name) {
        String value = q.get(name);
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }

    /** A distinct, increasing time in ms, so share times never collide. */
    private static long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    /** The payjs signature: the non-empty fields but sign, sorted, as k=v&..&key=<merchant key>, MD5 upper case. */
    private static String sign(JSONObject fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<>(fields).entrySet()) {
            if (e.getKey().equals("sign") || e.getValue() == null || e.getValue().toString().isEmpty()) continue;
            text.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        return md5(text.append("key=").append(merchantKey).toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** An answer with an HTTP status other than 200. */
    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String reply) {
            super(reply);
            this.status = status;
        }
    }
}
