/*
 * Wraps the Alipay open-platform agent calls: creating an agent order, confirming and cancelling
 * it, querying order and signing status, and submitting face-to-face and offline-payment signing
 * applications. Each public method builds a new DefaultAlipayClient from the AliPayConfig keys and
 * fills one request. Most requests take hand-built JSON biz content whose values pass through
 * jsonEscape; the two signing calls use typed setters and file uploads instead. Each method
 * executes the request and returns the raw response body. An AlipayApiException is logged and
 * becomes a null return, so callers must check for null before parsing.
 */
package com.selvotix.alipay.utils;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.FileItem;
import com.alipay.api.request.AlipayOpenAgentCancelRequest;
import com.alipay.api.request.AlipayOpenAgentConfirmRequest;
import com.alipay.api.request.AlipayOpenAgentCreateRequest;
import com.alipay.api.request.AlipayOpenAgentFacetofaceSignRequest;
import com.alipay.api.request.AlipayOpenAgentOfflinepaymentSignRequest;
import com.alipay.api.request.AlipayOpenAgentOrderQueryRequest;
import com.alipay.api.request.AlipayOpenAgentSignstatusQueryRequest;
import com.alipay.api.response.AlipayOpenAgentCancelResponse;
import com.alipay.api.response.AlipayOpenAgentConfirmResponse;
import com.alipay.api.response.AlipayOpenAgentCreateResponse;
import com.alipay.api.response.AlipayOpenAgentFacetofaceSignResponse;
import com.alipay.api.response.AlipayOpenAgentOfflinepaymentSignResponse;
import com.alipay.api.response.AlipayOpenAgentOrderQueryResponse;
import com.alipay.api.response.AlipayOpenAgentSignstatusQueryResponse;
import com.selvotix.alipay.config.AliPayConfig;

import java.io.File;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliPaymentUtils {
    /**
     * Used by every method to record an AlipayApiException, with its stack trace, before returning
     * null.
     */
    private static Logger logger = LoggerFactory.getLogger(AliPaymentUtils.class);

    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        // Capacity is only the input length; the builder grows when escapes make the output
        // longer.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 创建订单
     */
    public static String bulid(AliPayConfig payConfig, String account, String contact_name, String contact_mobile, String contact_email, String order_ticket) {

        // Gateway URL, JSON format and UTF-8 charset are fixed, while app id, keys and sign type
        // come from the config; a new client is built on every call.
        AlipayClient alipayClient = new DefaultAlipayClient("https://openapi.alipay.com/gateway.do", payConfig.getAppId(), payConfig.getAppPrivateKey(),
                "json", "UTF-8", payConfig.getAlipayPublicKey(), payConfig.getSignType());
        AlipayOpenAgentCreateRequest request = new AlipayOpenAgentCreateRequest();
        // order_ticket is optional; only add the field (with its leading comma) when present
        if (StringUtils.isNotBlank(order_ticket)) {
            // The parameter is reused to hold a ready-made JSON fragment, leading comma included;
            // for example, T1 becomes ,"order_ticket":"T1". A null, empty or whitespace-only
            // ticket yields an empty string, so no field is written.
            order_ticket = ",\"order_ticket\":\"" + jsonEscape(order_ticket) + "\"";
        } else {
            order_ticket = "";
        }
        // Produces
        // {"account":…,"contact_info":{"contact_name":…,"contact_mobile":…,"contact_email":…}}
        // with the optional order_ticket field placed after contact_info; the padding spaces are
        // insignificant JSON whitespace.
        request.setBizContent("{" +
                "\"account\":\"" + jsonEscape(account) + "\"," +
                "\"contact_info\":{" +
                "\"contact_name\":\"" + jsonEscape(contact_name) + "\"," +
                "\"contact_mobile\":\"" + jsonEscape(contact_mobile) + "\"," +
                "\"contact_email\":\"" + jsonEscape(contact_email) + "\"" +
                "    }" +
                order_ticket +
                "  }");
        AlipayOpenAgentCreateResponse response;
        try {
            // Only AlipayApiException is caught. The method does not check response.isSuccess(),
            // so a business error reported by the gateway still comes back as a normal body.
            response = alipayClient.execute(request);
        } catch (AlipayApiException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        // The body is returned unparsed; callers read the result code and any returned fields from
        // it themselves.
        return response.getBody();
    }


    /**
     * 提交订单
     */
    public static String submit(AliPayConfig payConfig, String batch_no) {

        AlipayClient alipayClient = new DefaultAlipayClient("https://openapi.alipay.com/gateway.do", payConfig.getAppId(), payConfig.getAppPrivateKey(),
                "json", "UTF-8", payConfig.getAlipayPublicKey(), payConfig.getSignType());
        AlipayOpenAgentConfirmRequest request = new AlipayOpenAgentConfirmRequest();
        // The biz content holds only the batch number, for example {"batch_no":"B1"  }.
        request.setBizContent("{" +
                "\"batch_no\":\"" + jsonEscape(batch_no) + "\"" +
                "  }");
        AlipayOpenAgentConfirmResponse response;
        try {
            response = alipayClient.execute(request);
        } catch (AlipayApiException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        return response.getBody();
    }


    /**
     * 取消订单
     */
    public static String cancel(AliPayConfig payConfig, String batch_no) {

        AlipayClient alipayClient = new DefaultAlipayClient("https://openapi.alipay.com/gateway.do", payConfig.getAppId(), payConfig.getAppPrivateKey(),
                "json", "UTF-8", payConfig.getAlipayPublicKey(), payConfig.getSignType());
        AlipayOpenAgentCancelRequest request = new AlipayOpenAgentCancelRequest();
        // Builds the same one-field batch_no body as submit; only the request type differs.
        request.setBizContent("{" +
                "\"batch_no\":\"" + jsonEscape(batch_no) + "\"" +
                "  }");
        AlipayOpenAgentCancelResponse response;
        try {
            response = alipayClient.execute(request);
        } catch (AlipayApiException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        return response.getBody();
    }

    /**
     * 查询订单状态
     */
    public static String queryOrderState(AliPayConfig payConfig, String batch_no) {

        AlipayClient alipayClient = new DefaultAlipayClient("https://openapi.alipay.com/gateway.do", payConfig.getAppId(), payConfig.getAppPrivateKey(),
                "json", "UTF-8", payConfig.getAlipayPublicKey(), payConfig.getSignType());
        AlipayOpenAgentOrderQueryRequest request = new AlipayOpenAgentOrderQueryRequest();
        // Uses the same batch_no-only body as submit and cancel, sent as an order query request.
        request.setBizContent("{" +
                "\"batch_no\":\"" + jsonEscape(batch_no) + "\"" +
                "  }");
        AlipayOpenAgentOrderQueryResponse response;
        try {
            response = alipayClient.execute(request);
        } catch (AlipayApiException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        return response.getBody();
    }

    /**
     * 查询签约状态
     */
    public static String querySignstatusState(AliPayConfig payConfig, String pid, String product_codes) {

        AlipayClient alipayClient = new DefaultAlipayClient("https://openapi.alipay.com/gateway.do", payConfig.getAppId(), payConfig.getAppPrivateKey(),
                "json", "UTF-8", payConfig.getAlipayPublicKey(), payConfig.getSignType());
        AlipayOpenAgentSignstatusQueryRequest request = new AlipayOpenAgentSignstatusQueryRequest();
        // product_codes becomes the single element of the array, so a value such as A,B yields
        // ["A,B"] and not two separate codes.
        request.setBizContent("{" +
                "       \"pid\":\"" + jsonEscape(pid) + "\"," +
                "       \"product_codes\":[" +
                "           \"" + jsonEscape(product_codes) + "\"" +
                "       ]" +
                "  }");
        AlipayOpenAgentSignstatusQueryResponse response;
        try {
            response = alipayClient.execute(request);
        } catch (AlipayApiException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        return response.getBody();
    }

    /**
     * 创建当面付签约申请单
     *
     * @param special_license_pic            特殊行业资质图片
     * @param business_license_pic           营业执照图片
     * @param business_license_auth_pic      营业执照授权函图片
     * @param shop_scene_pic                 门店场景图片
     * @param shop_sign_board_pic         经营场所签名牌照片
     */
    public static String signFacetoface(AliPayConfig payConfig, String batch_no, String mcc_code,
                                        File special_license_pic, String business_license_no,
                                        File business_license_pic, File business_license_auth_pic,
                                        File shop_scene_pic, File shop_sign_board_pic) {

        AlipayClient alipayClient = new DefaultAlipayClient("https://openapi.alipay.com/gateway.do", payConfig.getAppId(), payConfig.getAppPrivateKey(),
                "json", "UTF-8", payConfig.getAlipayPublicKey(), payConfig.getSignType());
        AlipayOpenAgentFacetofaceSignRequest request = new AlipayOpenAgentFacetofaceSignRequest();
        // Fields are set through typed setters rather than biz content, and each image is attached
        // as a FileItem that wraps the given File.
        request.setBatchNo(batch_no);
        request.setMccCode(mcc_code);
        // Optional pictures are attached only when they are non-null; omitted ones are left unset
        // on the request.
        if (Objects.nonNull(special_license_pic)) {
            request.setSpecialLicensePic(new FileItem(special_license_pic));
        }

        // The licence number is set as given, even when null or blank; signOfflinepayment skips a
        // blank one instead.
        request.setBusinessLicenseNo(business_license_no);

        // Unlike the other pictures, the business licence image is wrapped without a null check,
        // so callers must supply it.
        request.setBusinessLicensePic(new FileItem(business_license_pic));

        if (Objects.nonNull(business_license_auth_pic)) {
            request.setBusinessLicenseAuthPic(new FileItem(business_license_auth_pic));
        }

        if (Objects.nonNull(shop_scene_pic)) {
            request.setShopScenePic(new FileItem(shop_scene_pic));
        }
        if (Objects.nonNull(shop_sign_board_pic)) {
            request.setShopSignBoardPic(new FileItem(shop_sign_board_pic));
        }

        AlipayOpenAgentFacetofaceSignResponse response;
        try {
            response = alipayClient.execute(request);
        } catch (AlipayApiException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        return response.getBody();
    }

    /**
     * 创建 直接用支付宝提供的二维码来收款 签约申请单
     *
     * @param special_license_pic            特殊行业资质图片
     * @param business_license_pic           营业执照图片
     * @param shop_sign_board_pic         经营场所签名牌照片
     */
    public static String signOfflinepayment(AliPayConfig payConfig, String batch_no, String mcc_code,
                                            File special_license_pic, String business_license_no,
                                            File business_license_pic, File shop_sign_board_pic) {

        AlipayClient alipayClient = new DefaultAlipayClient("https://openapi.alipay.com/gateway.do", payConfig.getAppId(), payConfig.getAppPrivateKey(),
                "json", "UTF-8", payConfig.getAlipayPublicKey(), payConfig.getSignType());
        AlipayOpenAgentOfflinepaymentSignRequest request = new AlipayOpenAgentOfflinepaymentSignRequest();
        // Follows the same setter-and-FileItem pattern as signFacetoface, with a different set of
        // fields treated as optional.
        request.setBatchNo(batch_no);
        request.setMccCode(mcc_code);
        if (Objects.nonNull(special_license_pic)) {
            request.setSpecialLicensePic(new FileItem(special_license_pic));
        }
        // The rate comes from the config rather than a parameter, so every offline-payment
        // application made with one config uses the same rate.
        request.setRate(payConfig.getRate());
        // Here a null, empty or whitespace-only licence number is left off the request altogether.
        if (StringUtils.isNotBlank(business_license_no)) {
            request.setBusinessLicenseNo(business_license_no);
        }

        // The business licence picture is optional here, while it is always attached in
        // signFacetoface.
        if (Objects.nonNull(business_license_pic)) {
            request.setBusinessLicensePic(new FileItem(business_license_pic));
        }

        // The shop sign board photo is wrapped without a null check, so callers must supply it; in
        // signFacetoface the same photo is optional.
        request.setShopSignBoardPic(new FileItem(shop_sign_board_pic));

        AlipayOpenAgentOfflinepaymentSignResponse response;
        try {
            // Errors are handled as in the other methods: the exception is logged, null is
            // returned, and gateway business errors come back inside the body.
            response = alipayClient.execute(request);
        } catch (AlipayApiException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        return response.getBody();
    }

}
