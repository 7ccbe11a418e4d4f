/*
 * Unchecked business error whose message the global handler returns as a failed Result.
 */
package com.yk.qiyeweixinmp.exception;

/**
 * 自定义业务异常
 */
public class ServiceException extends RuntimeException{
    public ServiceException(String msg) {
        super(msg);
    }
}
