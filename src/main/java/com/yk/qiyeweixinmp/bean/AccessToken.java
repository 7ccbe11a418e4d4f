package com.yk.qiyeweixinmp.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AccessToken {
    private int errcode;
    private String errmsg;
    @JsonProperty("access_token")
    private String accessToken;
    private int expires_in;
}
