/*
 * Stand-in for WeChat Work's callback crypto library, which no registry serves here, written from
 * the callback format: AES-256-CBC with the key Base64-decoded from EncodingAESKey + "=", the key's
 * first 16 bytes as IV, PKCS#7 padding to 32-byte blocks; the plain text is 16 random bytes, the
 * message length (4 bytes, big-endian), the message and the receiver id; the signature is the SHA-1
 * hex of the sorted token, timestamp, nonce and encrypted text.
 */
package com.qq.weixin.mp.aes;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class WXBizMsgCrypt {

    private final String token;
    private final byte[] aesKey;
    private final String receiveId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String receiveId) throws AesException {
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            // This stub's AesException carries only a text message, whereas the exception in
            // WeChat Work's published library is built from a numeric error code that callers read
            // with getCode, so code that inspects the code value cannot be exercised against this
            // stub.
            throw new AesException("EncodingAESKey非法");
        }
        this.token = token;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.receiveId = receiveId;
    }

    /**
     * 验证回调URL，返回解密后的echostr
     */
    public String VerifyURL(String msgSignature, String timeStamp, String nonce, String echoStr) throws AesException {
        checkSignature(msgSignature, timeStamp, nonce, echoStr);
        return decrypt(echoStr);
    }

    /**
     * 校验签名并解密回调的XML包，返回明文XML
     */
    public String DecryptMsg(String msgSignature, String timeStamp, String nonce, String postData) throws AesException {
        String encrypt;
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(postData.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("Encrypt");
            encrypt = nodes.item(0).getTextContent();
        } catch (Exception e) {
            throw new AesException("XML解析失败");
        }
        checkSignature(msgSignature, timeStamp, nonce, encrypt);
        return decrypt(encrypt);
    }

    private void checkSignature(String msgSignature, String timeStamp, String nonce, String encrypt) throws AesException {
        String[] parts = {token, timeStamp, nonce, encrypt};
        Arrays.sort(parts);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            if (!hex.toString().equals(msgSignature)) {
                throw new AesException("签名验证错误");
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AesException("sha加密生成签名失败");
        }
    }

    private String decrypt(String text) throws AesException {
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
            plain = cipher.doFinal(Base64.getDecoder().decode(text));
        } catch (Exception e) {
            throw new AesException("aes解密失败");
        }
        int pad = plain.length == 0 ? 0 : plain[plain.length - 1];
        if (pad < 1 || pad > 32 || plain.length < 20 + pad) {
            throw new AesException("解密后得到的buffer非法");
        }
        int length = ByteBuffer.wrap(plain, 16, 4).getInt();
        if (length < 0 || 20 + length > plain.length - pad) {
            throw new AesException("解密后得到的buffer非法");
        }
        String fromReceiveId = new String(plain, 20 + length, plain.length - pad - 20 - length, StandardCharsets.UTF_8);
        if (!fromReceiveId.equals(receiveId)) {
            throw new AesException("receiveid校验错误");
        }
        return new String(plain, 20, length, StandardCharsets.UTF_8);
    }
}
