/*
 * Lombok @Data holder that groups the three employee fields below with generated getters, setters,
 * equals and toString.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class StafBind {
    private String user_id; ///	员工UserID
    private String phon; ///   员工微信绑定的手机号码
    private String img; ///   员工的微信头像
}
