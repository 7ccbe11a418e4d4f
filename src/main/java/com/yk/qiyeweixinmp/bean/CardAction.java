package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 卡片跳转：type 1 为跳转url
 */
@Data
public class CardAction {
    private int type = 1;
    private String url;
}
