/*
 * Turns exceptions escaping Spring MVC controllers into Result bodies written straight to the
 * response. Spring picks the handler declared for the closest exception type, so business,
 * null-pointer and connection errors get their own messages and anything else reaches the
 * Exception handler. Connection failures and the catch-all append the configured qywx.ip value.
 */
package com.yk.qiyeweixinmp.exception;

import com.yk.qiyeweixinmp.result.Result;

import java.net.ConnectException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.ResourceAccessException;

/**
 * 全局异常处理类
 */
@ControllerAdvice
@ResponseBody
public class GlobalExceptionHandler {

    @Value("${qywx.ip}")
    private String serverIp;

    @ExceptionHandler(ConnectException.class)
    public Result error(ConnectException e) {//连接异常
        e.printStackTrace();
        return Result.build(500, "连接服务器异常" + serverIp);
    }

    /**
     * RestTemplate wraps a refused connection, so its cause is handed to the handler above.
     */
    @ExceptionHandler(ResourceAccessException.class)
    public Result error(ResourceAccessException e) {
        // These are direct Java calls, so a ResourceAccessException caused by ConnectException
        // returns code 500 with the connection message. Any other cause gets the generic failure.
        return e.getCause() instanceof ConnectException ? error((ConnectException) e.getCause()) : error((Exception) e);
    }

    @ExceptionHandler(NullPointerException.class)
    public Result error(NullPointerException e) {//空指针异常
        e.printStackTrace();
        return Result.fail().message("空指针异常！");
    }

    @ExceptionHandler(Exception.class)
    public Result error(Exception e) {//全局异常
        e.printStackTrace();
        return Result.fail().message("访问错误，请联系管理员" + serverIp);
    }

    /**
     * 拦截自定义业务异常
     */
    @ExceptionHandler(ServiceException.class)
    public Result handle(ServiceException se) {
        se.printStackTrace();
        return Result.fail(se.getMessage());
    }
}
