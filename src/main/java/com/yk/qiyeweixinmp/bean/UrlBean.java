package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class UrlBean {
    private String url;
    private String templateType;
}
