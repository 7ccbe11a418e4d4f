package com.yk.qiyeweixinmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * template_card.button_list对象实体类
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ButtonList {
    private String text; //按钮文案
    private Integer style; //按钮样式
    private String key; //按钮key值，点击后回调事件中的EventKey
    private Integer type; //按钮点击事件类型，1 为跳转url
    private String url; //跳转的url

    public ButtonList(String text, String url, int type, int style) {
        this.text = text;
        this.url = url;
        this.type = type;
        this.style = style;
    }

    public ButtonList(String text, int style, String key) {
        this.text = text;
        this.style = style;
        this.key = key;
    }
}
