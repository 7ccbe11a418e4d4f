/*
 * Lombok data holder for a template card message. card_type defaults to "button_interaction", so a
 * new instance already has its type set, while the title, content rows, jump action, task id and
 * button list stay null until assigned.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

import java.util.List;

@Data
public class TemplateCard {

    private String card_type = "button_interaction"; //卡片类型
    private MainTitle main_title;
    private List<HorizontalContentList> horizontal_content_list;
    private CardAction card_action;//卡片跳转链接
    private String task_id;//任务id
    private List<ButtonList> button_list;

}
