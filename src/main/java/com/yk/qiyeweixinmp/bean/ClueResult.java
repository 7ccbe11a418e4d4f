package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 线索接收的应答
 */
@Data
public class ClueResult {
    private int code = 0;
    private String message = "success";
}
