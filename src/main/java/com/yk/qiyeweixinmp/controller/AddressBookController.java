/*
 * Handles the contact-sync callback. The GET handler verifies the callback URL: WXBizMsgCrypt
 * checks the signature, decrypts echostr and returns the plain text. The POST handler decrypts the
 * XML body and converts it to JSON. It forwards only delete_user contact-change events to an
 * endpoint on the configured server. Each request builds its own WXBizMsgCrypt from the token, the
 * AES key and the corpid, and shares no state between calls.
 */
package com.yk.qiyeweixinmp.controller;

import com.qq.weixin.mp.aes.AesException;
import com.qq.weixin.mp.aes.WXBizMsgCrypt;
import com.yk.qiyeweixinmp.bean.WxMpProperties;

import javax.annotation.Resource;

import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class AddressBookController {

    private static final Logger log = LoggerFactory.getLogger(AddressBookController.class);

    @Resource
    private RestTemplate restTemplate;

    @Resource
    private WxMpProperties wxMpProperties;

    /**
     * The token and the AES key, together with the corpid, are the three inputs to WXBizMsgCrypt
     * in both handlers.
     */
    @Value("${addressBook.token:YOUR_ADDRESS_BOOK_TOKEN}")
    private String sToken;

    @Value("${addressBook.encodingAESKey:YOUR_ENCODING_AES_KEY}")
    private String sEncodingAESKey;

    @GetMapping("sysContacts")
    public String sysContacts(@RequestParam("msg_signature") String msg_signature,
                              @RequestParam("timestamp") String timestamp,
                              @RequestParam("nonce") String nonce,
                              @RequestParam("echostr") String echostr) throws AesException {
        log.info("\n通信同步：[{}, {}, {}, {}]", msg_signature, timestamp, nonce, echostr);

        WXBizMsgCrypt wxcpt = null;
        try {
            wxcpt = new WXBizMsgCrypt(sToken, sEncodingAESKey, wxMpProperties.getCorpid());
        } catch (AesException e) {
            e.printStackTrace();
            throw e;
        }
        // VerifyURL throws AesException on a bad signature. On success it returns the decrypted
        // echostr, which is sent back as the response body.
        return wxcpt.VerifyURL(msg_signature, timestamp, nonce, echostr);
    }

    @PostMapping("sysContacts")
    public String sysContactsPost(String msg_signature,
                                  String timestamp,
                                  String nonce,
                                  @RequestBody String userDTO) throws AesException {
        WXBizMsgCrypt wxcpt = null;
        try {
            wxcpt = new WXBizMsgCrypt(sToken, sEncodingAESKey, wxMpProperties.getCorpid());
        } catch (AesException e) {
            e.printStackTrace();
            throw e;
        }
        // DecryptMsg checks the signature against the encrypted body and throws AesException on a
        // mismatch, and the handler does not catch it.
        String sMsg = wxcpt.DecryptMsg(msg_signature, timestamp, nonce, userDTO);
        log.info("解密: {}", sMsg);
        // XML.toJSONObject puts the root element under the key "xml". getString throws
        // JSONException when a key is missing; the && chain reads Event and ChangeType only after
        // the earlier checks pass.
        JSONObject jsonObject = XML.toJSONObject(sMsg);
        JSONObject xml = jsonObject.getJSONObject("xml");
        if ("event".equals(xml.getString("MsgType")) && "change_contact".equals(xml.getString("Event")) && "delete_user".equals(xml.getString("ChangeType"))) {
            log.info("类型: {}", xml.getString("ChangeType"));
            // serverUrl is a format pattern whose %s receives the endpoint name.
            String url = String.format(wxMpProperties.getServerUrl(), "DepaAndStafChan.ihtm");
            // 转map
            String forObject = restTemplate.postForObject(url, xml.toMap(), String.class);
            log.info("推送消息：{}，结果:{}", xml, forObject);
        }
        // Every POST that decrypts successfully gets an empty body, whether or not the event was
        // forwarded.
        return "";
    }

}
