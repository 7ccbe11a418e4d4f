/*
 * Holds one tag group's ID and name together with the tags it contains.
 */
package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

@Data
public class CorpTag {
    private String group_id;//标签组ID
    private String group_name;//标签组名称
    private List<TagBean> tag;//标签列表
}
