/*
 * Message envelope addressed by touser or toparty that carries a NewsBean.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class MessageBean {
    private String touser;
    private String toparty;
    private String msgtype;
    private String agentid;
    private NewsBean news;
}
