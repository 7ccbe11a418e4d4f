package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class LabeChan {
    private String type;
    private String grou_id;
    private String tag_id;
    private String name;
}
