/*
 * Template-card message sent to one member, carrying the approval status after an approval button
 * is clicked.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 审批流程中点击按钮进入对话引导返回的对象实体类
 */
@Data
public class ButtonInteraction {

    private String touser; //	成员ID
    private String msgtype = "template_card"; //消息类型，默认为“template_card”
    private String agentid; //	企业应用的id
    private String approval_status;  //通过/拒绝状态
    private TemplateCard template_card; //审批模板卡片详情信息

}
