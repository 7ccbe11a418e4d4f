package com.yk.qiyeweixinmp.server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 页面的WebSocket连接，按userId保存会话
 */
@Component
@ServerEndpoint("/webSocket/{userId}")
public class WebSocketServer {

    private static final Logger log = LoggerFactory.getLogger(WebSocketServer.class);

    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    @OnOpen
    public void onOpen(Session session, @PathParam("userId") String userId) {
        sessions.put(userId, session);
        log.info("用户连接:{},当前在线人数:{}", userId, sessions.size());
    }

    @OnClose
    public void onClose(@PathParam("userId") String userId) {
        sessions.remove(userId);
        log.info("用户退出:{},当前在线人数:{}", userId, sessions.size());
    }

    /**
     * 发送消息给指定用户
     */
    public void sendInfo(String message, String userId) {
        Session session = sessions.get(userId);
        if (session == null) {
            log.info("用户{}不在线", userId);
            return;
        }
        send(session, message);
    }

    /**
     * 发送消息给所有用户
     */
    public void sendAllUserMessage(String message) {
        sessions.values().forEach(session -> send(session, message));
    }

    private void send(Session session, String message) {
        try {
            synchronized (session) {
                session.getBasicRemote().sendText(message);
            }
        } catch (IOException e) {
            log.error("发送消息失败", e);
        }
    }
}
