package com.yk.qiyeweixinmp.config;

import com.yk.qiyeweixinmp.Interceptor.LoginInterceptor;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 添加拦截器
 */
@Configuration
public class MyMvcConfig implements WebMvcConfigurer {

    /**
     * The registry uses this injected bean rather than a new instance, so the interceptor stays a
     * Spring-managed object.
     */
    @Resource
    private LoginInterceptor loginInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(loginInterceptor).addPathPatterns("/pageCustomer/**", "/page/**");
    }
}
