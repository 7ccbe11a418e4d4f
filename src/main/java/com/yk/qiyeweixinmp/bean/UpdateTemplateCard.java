/*
 * Lombok data holder for a card update request. atall starts at 1, while agentid, response_code
 * and button stay null until they are set.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class UpdateTemplateCard {

    private int atall = 1;
    private String agentid ;//当前agentid对应的用户
    private String response_code;//更新卡片消息的response_code
    private Button button; //卡片按钮


}
