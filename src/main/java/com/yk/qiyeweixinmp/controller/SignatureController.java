/*
 * Exposes two HTTP endpoints for a WeChat Work app. One builds a two-entry "view" menu whose links
 * point at the configured server URL and posts it to the menu/create API. The other returns what a
 * web page needs for JS-SDK agent config: a timestamp in seconds, a 32-digit random nonce and a
 * SHA-1 signature. Both read the access token and jsapi ticket from the shared WxMpProperties
 * bean, which WeChatAccessTokenTask fills. Until that task has stored a ticket, getSignature
 * answers with a failure result.
 */
package com.yk.qiyeweixinmp.controller;

import cn.hutool.core.util.RandomUtil;

import com.yk.qiyeweixinmp.bean.UrlBean;
import com.yk.qiyeweixinmp.bean.WxMpProperties;
import com.yk.qiyeweixinmp.menu.Button;
import com.yk.qiyeweixinmp.menu.ButtonMenuList;
import com.yk.qiyeweixinmp.result.Result;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@CrossOrigin
public class SignatureController {
    private static final Logger log = LoggerFactory.getLogger(SignatureController.class);
    @Resource
    WxMpProperties wxMpProperties;
    @Resource
    private RestTemplate restTemplate;

    @GetMapping("/createButton")
    public Result createButton(){
        ButtonMenuList buttonMenuList = new ButtonMenuList();
        List<Button> button = new ArrayList<>();
        // Both links share the configured server URL and differ only in the type query value
        // passed to /authorize.
        button.add(new Button("view","登录示例",wxMpProperties.getQywxServerUrl()+"/authorize?type=serverHome"));
        button.add(new Button("view","工作台",wxMpProperties.getQywxServerUrl()+"/authorize?type=server"));
        buttonMenuList.setButton(button);
        System.out.println(buttonMenuList);

        String url = "https://qyapi.weixin.qq.com/cgi-bin/menu/create?access_token=%s&agentid=%s";
        // The access token and agent id go into the query string, and the menu object is sent as
        // the request body.
        url = String.format(url,
                wxMpProperties.getAccessToken(),wxMpProperties.getAgentId());
        // The API reply is returned untyped and wrapped in Result.ok whatever errcode it holds, so
        // callers must inspect the payload to detect failure.
        Object forObject = restTemplate.postForObject(url,buttonMenuList, Object.class);
        return Result.ok(forObject);
    }

    /**
     * 获取签名
     * @param urlBean url 和模板类型
     */
    @PostMapping("/getSignature")
    public Result getSignature(@RequestBody UrlBean urlBean){
        log.info("url：{},templateType：{}",urlBean.getUrl(),urlBean.getTemplateType());
        if(urlBean.getUrl()==null){
            return Result.fail("url参数是null");
        }
        // Seconds since the epoch. The same value is signed and returned, and the page must reuse
        // it exactly or the signature will not match.
        Long timeStamp = System.currentTimeMillis()/1000;
        // 32 random decimal digits, for example "0381…", used as the nonce both in the signature
        // and in the response.
        String nonceStr = RandomUtil.randomNumbers(32);
        String jsapiTicket = wxMpProperties.getJsapiTicket();
        if(jsapiTicket==null){
            return Result.fail("获取jsapiTicket有误");
        }
        String signature = getSignature(jsapiTicket, nonceStr, ""+timeStamp, urlBean.getUrl());
        // An empty string is the helper's signal that hashing threw an exception.
        if("".equals(signature)){
            return Result.fail("获取签名有误");
        }
        Map<String,String> map = new HashMap<>();
        // The corp id is returned under the key "appId".
        map.put("appId",wxMpProperties.getCorpid());
        map.put("agentid",wxMpProperties.getAgentId());
        map.put("timeStamp",""+timeStamp);
        map.put("nonceStr",nonceStr);
        map.put("signature",signature);
        log.info("urlBean：{}，map：{}",urlBean,map);
        return Result.ok(map);
    }

    /**
     * Keys appear in alphabetical order and the url is used exactly as the caller sent it. The
     * result is the 40-character lowercase hex SHA-1 of that string, or "" on any exception.
     */
    public static String getSignature(String jsapi_ticket,String noncestr,String timestamp,String url){
        try {
            String str = "jsapi_ticket=%s&noncestr=%s&timestamp=%s&url=%s";
            str = String.format(str,jsapi_ticket,noncestr,timestamp,url);
            log.info("{}",str);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset, so non-ASCII characters in the url
            // hash differently on different hosts.
            md.update(str.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexstr = new StringBuilder();
            String shaHex = "";
            for (byte b : digest) {
                // The & 0xFF turns a signed byte into 0..255. For example, byte -1 becomes 255 and
                // then "ff", while byte 10 becomes "a" and is padded below to "0a".
                shaHex = Integer.toHexString(b & 0xFF);
                if (shaHex.length() < 2) {
                    hexstr.append(0);
                }
                hexstr.append(shaHex);
            }
            return hexstr.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
