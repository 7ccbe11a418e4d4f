/*
 * Exposes two GET endpoints that forward query parameters to WebSocketServer: one sends a message
 * to a single user id, the other broadcasts to all users.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.server.WebSocketServer;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/webSocketTest")
public class WebSocketTest {
    private static final Logger log = LoggerFactory.getLogger(WebSocketTest.class);

    @Resource
    private WebSocketServer webSocketServer;

    @GetMapping("sendInfo")
    public void sendInfo(String message,String userId){
        webSocketServer.sendInfo(message,userId);
    }

    @GetMapping("sendMessage")
    public void sendAllUserMessage(String message){
        webSocketServer.sendAllUserMessage(message);
    }
}
