/*
 * Runs as a scheduled job that refreshes WeChat Work credentials into the shared WxMpProperties
 * bean. Each run first requests the app access token with the application secret and, only if that
 * succeeds, the agent_config jsapi ticket that SignatureController signs with. It then requests a
 * second token with the external-contact secret. Each request's failure is only logged, so the
 * earlier stored values stay in place.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.AccessTicket;
import com.yk.qiyeweixinmp.bean.AccessToken;
import com.yk.qiyeweixinmp.bean.WxMpProperties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Configuration      //1.主要用于标记配置类，兼备Component的效果。
@EnableScheduling   //2.开启定时任务
public class WeChatAccessTokenTask {
    private static final Logger log = LoggerFactory.getLogger(WeChatAccessTokenTask.class);
    @Resource
    private RestTemplate restTemplate;
    @Resource
    private WxMpProperties wxMpProperties;
    @Value("${application.secret}")
    private String applicationSecret;
    @Value("${externalcontact.secret}")
    private String externalcontactSecret;
    /**
     * The first run is 2 s after startup, and later runs follow 7,100,000 ms (7100 s) after the
     * previous run ends, so the interval also includes each run's own duration.
     */
    @Scheduled(initialDelay = 2000, fixedDelay = 1000 * 7100)
    public void refreshToken(){
        getRefreshToken();
    }

    public void getRefreshToken(){
        AccessToken accessToken = restTemplate.getForObject(String.format("https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=%s&corpsecret=%s",
                wxMpProperties.getCorpid(), applicationSecret),AccessToken.class);
        AccessTicket  accessTicket = null;
        // An errcode of 0 means success. The ticket request needs this fresh token, so it is made
        // only on success.
        if(accessToken.getErrcode()==0){
            log.info("获取应用的accessToken：{} ",accessToken);
            wxMpProperties.setAccessToken(accessToken.getAccessToken());
            accessTicket = restTemplate.getForObject(String.format("https://qyapi.weixin.qq.com/cgi-bin/ticket/get?access_token=%s&type=agent_config",
                    accessToken.getAccessToken()),AccessTicket.class);
            // The ticket response's own errcode is not checked, and whatever ticket value it
            // carries is stored.
            wxMpProperties.setJsapiTicket(accessTicket.getTicket());
        }else {
            log.info("应用配置有误：{} ",accessToken.getErrmsg());
        }
        // This request runs whatever happened with the app token above, reusing the accessToken
        // variable.
        accessToken = restTemplate.getForObject(String.format("https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=%s&corpsecret=%s",
                wxMpProperties.getCorpid(), externalcontactSecret),AccessToken.class);
        if(accessToken.getErrcode()==0){
            log.info("获取客户信息的accessToken：{} ",accessToken);
            wxMpProperties.setExternalcontactAccessToken(accessToken.getAccessToken());
        }else {
            log.info("客户信息配置有误：{} ",accessToken.getErrmsg());
        }
    }

}
