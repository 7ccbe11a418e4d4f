package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class AccessTicket {
    private int errcode;
    private String errmsg;
    private String ticket;
    private int expires_in;
}
