/*
 * Wraps the list of Articles held in a MessageBean's news field.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

import java.util.List;

@Data
public class NewsBean {
    private List<Articles> articles;
}
