package com.yk.qiyeweixinmp.menu;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 应用菜单按钮
 */
@Data
@AllArgsConstructor
public class Button {
    private String type;
    private String name;
    private String url;
}
