package com.yk.qiyeweixinmp.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * 自定义类，表示使用 springboot 配置
 * 实例化 ServerEndpointExporter 类
 */
@Configuration
public class WebSocketConfig {
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        // 它的作用是将标注了 @ServerEndpoint 注解的类注册为 WebSocket端点，并使其能够接受 WebSocket 连接。
        return new ServerEndpointExporter();
    }
}
