/*
 * Runs one full agent order against a local gateway and prints every response. startGateway fills
 * a config with fresh RSA2 app keys and the gateway's own public key. main then creates an order
 * and reads its batch_no from the response text with field. It signs both products for that order,
 * submits it, queries it, and checks the merchant's sign status with the user_id that submit
 * returned. A second order is created and cancelled, and the gateway is stopped in finally so its
 * port is freed even when a call throws.
 */
package com.selvotix.alipay.example;

import alipaystub.AlipayGatewayStub;
import com.selvotix.alipay.config.AliPayConfig;
import com.selvotix.alipay.utils.AliPaymentUtils;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the seven AliPaymentUtils calls in a real order against the stand-in gateway of stubs/ and
 * prints each response body. Arguments: the merchant account and a picture file.
 */
public class AgentOrderExample {

    /** Fills config with a new app key pair and starts the stand-in gateway for that app. */
    public static AlipayGatewayStub startGateway(AliPayConfig config) throws Exception {
        KeyPair appKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        config.setAppId("2021000000000001");
        config.setAppPrivateKey(Base64.getEncoder().encodeToString(appKeys.getPrivate().getEncoded()));
        config.setSignType("RSA2");
        config.setRate("0.38");
        // The gateway is built only after the app id and keys are set, because it takes the app id
        // and app public key once at construction; the Alipay public key can be set only
        // afterwards, since it comes from the gateway.
        AlipayGatewayStub gateway = new AlipayGatewayStub(config.getAppId(),
                Base64.getEncoder().encodeToString(appKeys.getPublic().getEncoded()));
        config.setAlipayPublicKey(gateway.getAlipayPublicKey());
        return gateway;
    }

    /** A string field of a response body, or null. */
    public static String field(String body, String name) {
        // Takes the first match anywhere in the body, nested or not, and ends a value at its first
        // quote, so an escaped quote cuts the value short; an absent or non-string field gives
        // null.
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static void main(String[] args) throws Exception {
        AliPayConfig config = new AliPayConfig();
        AlipayGatewayStub gateway = startGateway(config);
        try {
            File picture = new File(args[1]);
            String created = AliPaymentUtils.bulid(config, args[0], "张三", "13800000000", "zs@example.com", null);
            System.out.println(created);
            String batchNo = field(created, "batch_no");
            System.out.println(AliPaymentUtils.signFacetoface(config, batchNo, "A0001_B0199", null, "9133X", picture, null, picture, picture));
            System.out.println(AliPaymentUtils.signOfflinepayment(config, batchNo, "A0001_B0199", null, "9133X", picture, picture));
            String submitted = AliPaymentUtils.submit(config, batchNo);
            System.out.println(submitted);
            System.out.println(AliPaymentUtils.queryOrderState(config, batchNo));
            System.out.println(AliPaymentUtils.querySignstatusState(config, field(submitted, "user_id"), "FACE_TO_FACE_PAYMENT"));
            created = AliPaymentUtils.bulid(config, args[0], "张三", "13800000000", "zs@example.com", "ticket-2");
            System.out.println(created);
            System.out.println(AliPaymentUtils.cancel(config, field(created, "batch_no")));
        } finally {
            gateway.stop();
        }
    }
}
