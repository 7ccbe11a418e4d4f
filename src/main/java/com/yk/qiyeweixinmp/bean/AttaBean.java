package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class AttaBean {
    private String id;
    private String type;
    private String url;
}
