/*
 * Static helpers for request checks: the browser test returns true for every request.
 */
package com.yk.qiyeweixinmp.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class BrowserUtil {

    /**
     * 是否为微信浏览器请求，目前始终返回true
     */
    public static Boolean isWXbrowser(HttpServletRequest request){
        return true;
    }

    /**
     * Builds the error reply; stat is the string false, not a boolean.
     */
    public static Map errMsg(){
        Map map=new HashMap();
        map.put("stat","false");
        map.put("errMsg","请在微信使用，谢谢");
        return map;
    }
}
