/*
 * Loan bill data holder with an AttaBean list; unlike FeeBillBean, its ts_id has no default and
 * stays null unless set.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

import java.util.List;

@Data
public class LoanBillAddBean {
    private String rp_name;
    private String cost;
    private String ba_id;
    private String bill_id;
    private String type;
    private String ts_id;
    private String date;
    private String mark;
    private String user_id;
    private List<AttaBean> acces;
}
