/*
 * Checks whether a business id is accepted by a remote service. verifyBusiness puts the id, a
 * 32-character nonce, a millisecond timestamp, the SDK version and an sdkType of 1 into JSON. It
 * encrypts that JSON with a fresh AES key, encrypts the key with an embedded RSA public key, and
 * posts both as a form. The asynchronous callback decrypts the reply with the same AES key. A
 * refusal or a failure is reported through OcrScanner.notifyError, which also stops the scan.
 */
package com.netease.nis.ocr;

import com.netease.nis.basesdk.EncryptUtil;
import com.netease.nis.basesdk.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessVerifier {

    /**
     * Kept in a field rather than a local so the response callback, which runs after
     * verifyBusiness returns, can decrypt the reply with it.
     */
    public String aesKey;

    public void verifyBusiness(String businessId) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("businessKey", businessId);
        jsonObject.put("nonce", com.netease.nis.basesdk.EncryptUtil.getRandomString(32));
        jsonObject.put("timestamp", System.currentTimeMillis());
        //当前sdk的版本
        jsonObject.put("version", OcrScanner.SDK_VERSION);
        jsonObject.put("sdkType", 1);

        // A new 16-character key is made on every call, and the same string is passed as both key
        // arguments to the AES calls.
        aesKey = EncryptUtil.getRandomString(16);
        //aes加密后的数据
        String d = EncryptUtil.AESEncrypt(jsonObject.toString(), aesKey, aesKey);
        //RSA加密后的aesKey
        String rk = EncryptUtil.RSAEncrypt(aesKey,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjZBIRMtccHrq2VXapzir50diR1uZrR/SHc/mHMvW7sCZ7Bw/VfJkgdYCaNyyLLiIuOGw/OxHiocw95qPayfiMJkkKSR+XUc5KKWQuFSHmw2LNmq9YPdVtsqAjAQ4Qe3XcN1WQnrSpLsLer0WFSI+h0riBnvR9y9kn25RlC/uCvEo0//4r340RgOC1XLr3OPE1Nxc4WbrTN8uEB0hZ6PtWAY0ZQ6X8G+EXecbWHIhgBi9LhKhsZmIx3u/O+z+Jqx54nGgNhxVawsHtUBblT/oUAJzO0NkvYU0zFZ2ses9VnXXo/QwoYqcwnLIcf7zrQg5nVLTNyVpPZAFNdF/WsYJLQIDAQAB");

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("d", d);
        paramsMap.put("rk", rk);
        //当前sdk的版本
        paramsMap.put("version", OcrScanner.SDK_VERSION);
        HttpUtil.doPostRequestByForm("https://verify.api.example/v1/ocr/business_status", paramsMap, null, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject respObj = new JSONObject(response);
                    // Replies with any other code are not examined further.
                    if (respObj.getInt("code") == 200) {
                        String resultStr = respObj.optString("result", "");

                        //aes解密
                        String verifyStr = EncryptUtil.AESDecrypt(resultStr, aesKey, aesKey);

                        JSONObject verifyObj = new JSONObject(verifyStr);
                        // 1 表示合法
                        int success = verifyObj.optInt("status");

                        if (success != 1) {
                            OcrScanner.getInstance().notifyError(0, "business id is invalidate");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    OcrScanner.getInstance().notifyError(0, e.toString());
                }
            }

            @Override
            public void onError(int code, String msg) {
                OcrScanner.getInstance().notifyError(code, msg);
            }
        });
    }
}
