package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class PayItemsBean {
    private String bill_id="0";
    private String mark="";
    private String cost;
}
