package com.yk.qiyeweixinmp.bean;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * qywx.* 配置，以及定时刷新的accessToken和jsapiTicket
 */
@Data
@Component
@ConfigurationProperties(prefix = "qywx")
public class WxMpProperties {
    private String corpid;
    private String agentId;
    private String serverUrl;
    private String qywxServerUrl;
    private String accessToken;
    private String externalcontactAccessToken;
    private String jsapiTicket;
}
