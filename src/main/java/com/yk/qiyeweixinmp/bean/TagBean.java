package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class TagBean {
    private String id;
    private String name;
    private Integer order;
}
