package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class MainTitle {
    private String title;
    private String desc;
}
