/*
 * Stand-in for the Alipay open API gateway, for the tests and the example: HTTPS on 127.0.0.1:443,
 * reached through the pom's JVM settings. It keeps agent orders in memory and does their work.
 */
package alipaystub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipaySignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AlipayGatewayStub {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(;filename)?");

    private final String appId;
    private final String appPublicKey;
    private final KeyPair alipayKeys;
    private final HttpsServer server;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, String> merchantPids = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    /** Starts the gateway for one app and its RSA public key (X.509, base64). */
    public AlipayGatewayStub(String appId, String appPublicKey) throws Exception {
        this.appId = appId;
        this.appPublicKey = appPublicKey;
        // A new Alipay key pair is made for every instance, so the Alipay public key changes each
        // time a gateway starts; the real gateway keeps one Alipay public key for an app.
        alipayKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The JVM settings' trust store holds the gateway's own key.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/gateway.do", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    /** The public key (X.509, base64) for AliPayConfig.setAlipayPublicKey. */
    public String getAlipayPublicKey() {
        return Base64.getEncoder().encodeToString(alipayKeys.getPublic().getEncoded());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        // System parameters come in the query, application parameters in the body.
        Map<String, String> params = new TreeMap<>();
        Map<String, String> files = new HashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String boundary = type.replaceAll(".*boundary=([^;]*).*", "$1");
            for (String part : body.split("\r\n--" + Pattern.quote(boundary))) {
                Matcher name = PART_NAME.matcher(part);
                if (name.find()) {
                    String value = part.substring(part.indexOf("\r\n\r\n") + 4);
                    (name.group(2) == null ? params : files).put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
                }
            }
        } else {
            readForm(body, params);
        }

        String method = params.get("method");
        String signType = params.get("sign_type");
        JSONObject answer;
        if (!appId.equals(params.get("app_id"))) {
            answer = answer("40002", "isv.invalid-app-id", "unknown app_id");
        } else if (!signed(params, signType)) {
            answer = answer("40002", "isv.invalid-signature", "bad sign");
        } else {
            try {
                answer = work(method, params, files);
            } catch (JSONException e) {
                answer = answer("40004", "INVALID_PARAMETER", "biz_content is not valid JSON");
            }
        }

        // The sign covers exactly the text of the inner object, as the SDK extracts it.
        String inner = answer.toJSONString();
        String sign = AlipaySignature.rsaSign(inner, Base64.getEncoder().encodeToString(alipayKeys.getPrivate().getEncoded()), "UTF-8", signType);
        byte[] out = ("{\"" + method.replace('.', '_') + "_response\":" + inner + ",\"sign\":\"" + sign + "\"}").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static void readForm(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Checks sign over all other parameters, sorted by name, the non-empty ones joined as k=v with &. */
    private boolean signed(Map<String, String> params, String signType) {
        Map<String, String> signedParams = new TreeMap<>(params);
        String sign = signedParams.remove("sign");
        try {
            return AlipaySignature.rsaCheck(AlipaySignature.getSignContent(signedParams), sign, appPublicKey, "UTF-8", signType);
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject answer(String code, String subCode, String subMsg) {
        String msg = code.equals("10000") ? "Success" : code.equals("40002") ? "Invalid Arguments" : "Business Failed";
        return new JSONObject().fluentPut("code", code).fluentPut("msg", msg).fluentPut("sub_code", subCode).fluentPut("sub_msg", subMsg);
    }

    private JSONObject work(String method, Map<String, String> params, Map<String, String> files) {
        // The sign calls send their fields as parameters of their own, the others in biz_content.
        JSONObject biz = JSON.parseObject(params.getOrDefault("biz_content", JSON.toJSONString(params)));
        String batchNo = biz.getString("batch_no");
        JSONObject order = batchNo == null ? null : orders.get(batchNo);
        boolean needsOrder = !method.equals("alipay.open.agent.create") && !method.equals("alipay.open.agent.signstatus.query");
        if (needsOrder && order == null) {
            return answer("40004", "BATCH_NOT_EXIST", "unknown batch_no");
        }
        String status = order == null ? null : order.getString("batch_status");
        if (needsOrder && !method.equals("alipay.open.agent.order.query") && !"init".equals(status)) {
            return answer("40004", "BATCH_STATUS_ERROR", "the order is " + status);
        }
        JSONObject success = answer("10000", null, null);
        switch (method) {
            case "alipay.open.agent.create":
                if (StringUtils.isBlank(biz.getString("account")) || biz.getJSONObject("contact_info") == null) {
                    return answer("40004", "INVALID_PARAMETER", "no account or contact_info");
                }
                batchNo = String.valueOf(ids.incrementAndGet());
                orders.put(batchNo, new JSONObject().fluentPut("account", biz.getString("account"))
                        .fluentPut("batch_status", "init").fluentPut("products", new JSONArray()));
                return success.fluentPut("batch_no", batchNo).fluentPut("batch_status", "init");
            case "alipay.open.agent.facetoface.sign":
            case "alipay.open.agent.offlinepayment.sign":
                boolean offline = method.contains("offlinepayment");
                if (StringUtils.isBlank(biz.getString("mcc_code")) || (offline && StringUtils.isBlank(biz.getString("rate")))
                        || !files.containsKey(offline ? "shop_sign_board_pic" : "business_license_pic")) {
                    return answer("40004", "INVALID_PARAMETER", "a required field or picture is missing");
                }
                String product = offline ? "OFFLINE_PAYMENT" : "FACE_TO_FACE_PAYMENT";
                if (!order.getJSONArray("products").contains(product)) {
                    order.getJSONArray("products").add(product);
                }
                return success;
            case "alipay.open.agent.confirm":
                String pid = merchantPids.computeIfAbsent(order.getString("account"),
                        account -> String.format("2088%012d", ids.incrementAndGet() % 1000000000000L));
                // Confirm moves the order to submit and nothing here moves it further, so queries
                // keep reporting audit; the real gateway goes on to finish its audit and report
                // the outcome.
                order.fluentPut("batch_status", "submit").fluentPut("merchant_pid", pid)
                        .put("order_no", String.valueOf(ids.incrementAndGet()));
                return success.fluentPut("user_id", pid).fluentPut("order_no", order.getString("order_no"));
            case "alipay.open.agent.cancel":
                order.put("batch_status", "cancel");
                return success;
            case "alipay.open.agent.order.query":
                JSONArray infos = new JSONArray();
                for (Object code : order.getJSONArray("products")) {
                    infos.add(new JSONObject().fluentPut("product_code", code)
                            .fluentPut("status", status.equals("submit") ? "audit" : status));
                }
                return success.fluentPut("order_no", order.getString("order_no"))
                        .fluentPut("order_status", status.equals("init") ? "MERCHANT_INFO_HOLD"
                                : status.equals("submit") ? "MERCHANT_AUDITING" : "MERCHANT_APPLY_ORDER_CANCELED")
                        .fluentPut("merchant_pid", order.getString("merchant_pid"))
                        .fluentPut("product_agent_status_infos", infos);
            case "alipay.open.agent.signstatus.query":
                JSONArray list = new JSONArray();
                for (Object code : biz.getJSONArray("product_codes")) {
                    boolean audit = orders.values().stream().anyMatch(o -> "submit".equals(o.getString("batch_status"))
                            && String.valueOf(biz.get("pid")).equals(o.getString("merchant_pid"))
                            && o.getJSONArray("products").contains(code));
                    list.add(new JSONObject().fluentPut("product_code", code).fluentPut("status", audit ? "audit" : "none"));
                }
                return success.fluentPut("sign_status_list", list);
            default:
                return answer("40002", "isv.invalid-method", "unknown method " + method);
        }
    }
}
