/*
 * Two GET endpoints: /encrypt/{param} returns DESUtil's encryption of the path segment, and any
 * /{name}.txt returns the configured system.txt text, whatever the name is.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.util.DESUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DesController {

    @Value("${system.txt:YOUR_VERIFICATION_TEXT}")
    private String txt;

    @GetMapping("/encrypt/{param}")
    public String encrypt(@PathVariable String param) {
        return DESUtil.encrypt(param);
    }

    @GetMapping("/{param}.txt")
    public String txt(@PathVariable String param) {
        return txt;
    }
}
