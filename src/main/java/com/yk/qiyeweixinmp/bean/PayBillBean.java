/*
 * Describes one payment bill as a Lombok @Data bean, nesting its line items and attachments as
 * lists; ts_id defaults to the same value as in ParameterBean.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

@Data
public class PayBillBean {

    private String rece_name;

    private String rece_id;

    private String ba_id;

    private String bill_id;

    private String date;

    private String mark;

    private String desc;

    private String user_id;

    private String esta_ba;

    private String pay_type;

    private List<PayItemsBean> items;

    private List<AttaBean> acces;

    private String ts_id = "DF_TS";
}
