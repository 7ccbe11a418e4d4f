/*
 * Data holder for a fee bill that carries lists of ItemsBean and AttaBean; Lombok @Data generates
 * its accessors, equals, hashCode and toString.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

import java.util.List;

@Data
public class FeeBillBean {
    private String rece_name;
    private String ba_id;
    private String bill_id;
    private String ts_id="DF_TS";
    private String fee_date;
    private String mark;
    private String user_id;
    private List<ItemsBean> items;
    private List<AttaBean> acces;
}
