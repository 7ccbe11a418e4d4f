package com.yk.qiyeweixinmp.bean;

import lombok.Data;

/**
 * 业务服务端接口的返回
 */
@Data
public class ServerResponseBean {
    private String stat;
    private String errMsg;
    private Object data;
}
