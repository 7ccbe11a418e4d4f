/*
 * Holds one lead's contact details, ad and promotion source, and conversion status, all as
 * strings. Lombok @Data generates the accessors, and the int age is 0 when unset.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ClueBean {
    private String adv_id;
    private String app_name;
    private String convert_status;
    private String module_id;
    private String city;
    private String gender;
    private String module_name;
    private String name;
    private String clue_convert_status;
    private String email;
    private String telphone;
    private String ad_name;
    private String weixin;
    private String promotion_name;
    private String modify_time;
    private String clue_data_source_detail;
    private int age;
}
