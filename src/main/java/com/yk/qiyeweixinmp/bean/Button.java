/*
 * Holds the replacement text for one button in a button list.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * button_interaction.button_list对象实体类
 */
@Data
public class Button {
    private String replace_name; //	按钮替换文本
}
