/*
 * Checks each AliPaymentUtils call against one gateway that all tests share: it is started before
 * any test with the example's startGateway, which also fills the shared config, and stopped after
 * all of them. Each test makes its own order under its own account, so no test depends on
 * another's order. Responses are read with the example's field helper, so only string fields are
 * asserted.
 */
package com.selvotix.alipay.utils;

import static com.selvotix.alipay.example.AgentOrderExample.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alipaystub.AlipayGatewayStub;
import com.selvotix.alipay.config.AliPayConfig;
import com.selvotix.alipay.example.AgentOrderExample;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AliPaymentUtilsTest {
    /**
     * Relative path, so it resolves against the working directory the tests run in.
     */
    private static final File PICTURE = new File("src/test/resources/shop.png");
    private static final String MCC = "A0001_B0199";
    private static final String LICENCE = "91330100MA2XXXXX1A";
    /**
     * Shared by every test; aResponseSignedByAnotherKeyGivesNull swaps its Alipay public key and
     * puts it back in finally, so other tests see the right key once it ends.
     */
    private static final AliPayConfig config = new AliPayConfig();
    private static AlipayGatewayStub gateway;

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = AgentOrderExample.startGateway(config);
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    private static String create(String account, String contactName, String orderTicket) {
        return AliPaymentUtils.bulid(config, account, contactName, "13800000000", "li@example.com", orderTicket);
    }

    private static String batchNo(String account) {
        // A new order under this account with no ticket; only its batch_no is kept, and the
        // gateway gives it init status.
        return field(create(account, "Li Lei", null), "batch_no");
    }

    private static String signFacetofaceAndSubmit(String batchNo) {
        // Signing first puts FACE_TO_FACE_PAYMENT on the order, which the order query and
        // sign-status query later report; submit's user_id is the merchant pid.
        assertEquals("10000", field(AliPaymentUtils.signFacetoface(config, batchNo, MCC, PICTURE, LICENCE,
                PICTURE, PICTURE, PICTURE, PICTURE), "code"));
        return field(AliPaymentUtils.submit(config, batchNo), "user_id");
    }

    @Test
    void bulidSendsValidJsonWithAndWithoutTicketAndWithQuotes() {
        assertEquals("init", field(create("a@example.com", "Li Lei", null), "batch_status"));
        assertEquals("10000", field(create("a@example.com", "Li Lei", "ticket-1"), "code"));
        // A quote and a backslash in the name and ticket must reach the gateway escaped; otherwise
        // biz_content is not valid JSON and the answer is 40004 INVALID_PARAMETER rather than
        // 10000.
        assertEquals("10000", field(create("a@example.com", "Li \"Lei\" \\", "t\"1"), "code"));
    }

    @Test
    void signOfflinepaymentSendsRateAndSignBoardPicture() {
        String batchNo = batchNo("o@example.com");
        assertEquals("10000", field(AliPaymentUtils.signOfflinepayment(config, batchNo, MCC, PICTURE, LICENCE, PICTURE, PICTURE), "code"));
        // A blank licence number and no optional pictures still make a valid application.
        assertEquals("10000", field(AliPaymentUtils.signOfflinepayment(config, batchNo, MCC, null, " ", null, PICTURE), "code"));
    }

    @Test
    void submitGivesTheMerchantPid() {
        // The gateway forms a pid as 2088 followed by twelve digits.
        assertTrue(signFacetofaceAndSubmit(batchNo("s@example.com")).matches("2088\\d{12}"));
    }

    @Test
    void queryOrderStateFollowsTheOrder() {
        String batchNo = batchNo("q@example.com");
        assertEquals("MERCHANT_INFO_HOLD", field(AliPaymentUtils.queryOrderState(config, batchNo), "order_status"));
        String pid = signFacetofaceAndSubmit(batchNo);
        String body = AliPaymentUtils.queryOrderState(config, batchNo);
        assertEquals("MERCHANT_AUDITING", field(body, "order_status"));
        assertEquals(pid, field(body, "merchant_pid"));
        assertEquals("FACE_TO_FACE_PAYMENT", field(body, "product_code"));
    }

    @Test
    void querySignstatusStateReportsTheSubmittedProduct() {
        String pid = signFacetofaceAndSubmit(batchNo("p@example.com"));
        assertEquals("audit", field(AliPaymentUtils.querySignstatusState(config, pid, "FACE_TO_FACE_PAYMENT"), "status"));
        // Only FACE_TO_FACE_PAYMENT was signed, so OFFLINE_PAYMENT reports none for the same pid.
        assertEquals("none", field(AliPaymentUtils.querySignstatusState(config, pid, "OFFLINE_PAYMENT"), "status"));
    }

    @Test
    void cancelEndsTheOrderAndLaterCallsGetTheGatewayError() {
        String batchNo = batchNo("c@example.com");
        assertEquals("10000", field(AliPaymentUtils.cancel(config, batchNo), "code"));
        assertEquals("MERCHANT_APPLY_ORDER_CANCELED", field(AliPaymentUtils.queryOrderState(config, batchNo), "order_status"));
        // Once cancelled, the order is no longer in init, so submit is refused; an unknown batch
        // gives BATCH_NOT_EXIST instead.
        assertEquals("BATCH_STATUS_ERROR", field(AliPaymentUtils.submit(config, batchNo), "sub_code"));
        assertEquals("BATCH_NOT_EXIST", field(AliPaymentUtils.cancel(config, "no-such-batch"), "sub_code"));
    }

    @Test
    void aResponseSignedByAnotherKeyGivesNull() throws Exception {
        String alipayPublicKey = config.getAlipayPublicKey();
        // A fresh key that did not sign the response makes verification fail, and the call is
        // expected to return null instead of the body.
        config.setAlipayPublicKey(Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()));
        try {
            assertNull(create("n@example.com", "Li Lei", null));
        } finally {
            config.setAlipayPublicKey(alipayPublicKey);
        }
    }
}
