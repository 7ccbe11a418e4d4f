package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class EditTag {
    private String id;
    private String name;
    private Integer order;
}
