/*
 * Gathers result fields as a Lombok @Data bean; fields not set stay null.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ResultBean {

    private Integer errcode;

    private String errmsg;

    /**
     * These three fields are typed Object, so values of any type fit.
     */
    private Object external_contact;

    private Object follow_user;

    private Object tag_group;

    private String response_code;

    private String msgid;

    private String schedule_id;

}
