package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

@Data
public class TagGroup {
    private String group_id;
    private String group_name;
    private List<TagBean> tag;
}
