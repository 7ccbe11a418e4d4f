package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class Articles {
    private String title;
    private String description;
    private String url;
    private String btntxt;
    private String touser;
    private String send_type;
}
