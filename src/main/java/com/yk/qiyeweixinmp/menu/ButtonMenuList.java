/*
 * Wraps the menu's button list; Lombok @Data generates its accessors and equals.
 */
package com.yk.qiyeweixinmp.menu;

import java.util.List;

import lombok.Data;

@Data
public class ButtonMenuList {
    private List<Button> button;
}
