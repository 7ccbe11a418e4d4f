package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

@Data
public class TagResultBean {
    private Integer errcode;
    private String errmsg;
    private List<TagGroup> tag_group;
}
