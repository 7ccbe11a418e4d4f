/*
 * One fee line item; bb_id, mark and bb_code start with defaults rather than null.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ItemsBean {
    private String bb_id="0";
    private String mark="";
    private String cost;
    private String ft_id;
    private String bb_code="";
}
