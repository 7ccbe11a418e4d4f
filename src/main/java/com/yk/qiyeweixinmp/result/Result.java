package com.yk.qiyeweixinmp.result;

import lombok.Data;

/**
 * 统一返回结果
 */
@Data
public class Result {
    private Integer code;
    private String message;
    private Object data;

    public static Result build(Integer code, String message) {
        Result result = new Result();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    public static Result ok(Object data) {
        Result result = build(200, "成功");
        result.setData(data);
        return result;
    }

    public static Result fail() {
        return build(201, "失败");
    }

    public static Result fail(String message) {
        return build(201, message);
    }

    public Result message(String message) {
        this.setMessage(message);
        return this;
    }
}
