/*
 * Holds a single msgid string; Lombok @Data supplies its accessors.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class MsgidBean {
    private String msgid;
}
