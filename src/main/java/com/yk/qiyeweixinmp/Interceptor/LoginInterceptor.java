package com.yk.qiyeweixinmp.Interceptor;

import com.yk.qiyeweixinmp.bean.WxMpProperties;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 用企业微信网页授权的code换取成员userid，放入会话
 */
@Component
public class LoginInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(LoginInterceptor.class);

    @Resource
    private RestTemplate restTemplate;

    @Resource
    private WxMpProperties wxMpProperties;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        HttpSession session = request.getSession();
        String code = request.getParameter("code");
        if (session.getAttribute("userid") == null && code != null) {
            String url = "https://qyapi.weixin.qq.com/cgi-bin/auth/getuserinfo?access_token={access_token}&code={code}";
            Map<?, ?> userInfo = restTemplate.getForObject(url, Map.class, wxMpProperties.getAccessToken(), code);
            log.info("code:{},成员信息:{}", code, userInfo);
            if (userInfo != null && userInfo.get("userid") != null) {
                session.setAttribute("userid", userInfo.get("userid"));
            }
        }
        return true;
    }
}
