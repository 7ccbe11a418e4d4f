package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class HorizontalContentList {
    private String keyname;
    private String value;
}
