/*
 * Holds, in plain mutable fields with no checks, what every AliPaymentUtils call reads: the app
 * id, the app's base64 private key, the gateway's base64 public key, the sign type and the rate.
 */
package com.selvotix.alipay.config;

/**
 * Settings for AliPaymentUtils: app id and private key, Alipay public key, sign type, and rate.
 */
public class AliPayConfig {
    private String appId;
    private String appPrivateKey;
    private String alipayPublicKey;
    private String signType;
    /**
     * Kept as text, as "0.38" in the example; signOfflinepayment takes no rate argument, and the
     * gateway refuses an offline application whose rate is blank.
     */
    private String rate;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppPrivateKey() {
        return appPrivateKey;
    }

    public void setAppPrivateKey(String appPrivateKey) {
        this.appPrivateKey = appPrivateKey;
    }

    public String getAlipayPublicKey() {
        return alipayPublicKey;
    }

    public void setAlipayPublicKey(String alipayPublicKey) {
        this.alipayPublicKey = alipayPublicKey;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
}
