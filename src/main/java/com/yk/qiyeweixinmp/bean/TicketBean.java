/*
 * Carries a single user_ticket string, with accessors generated by Lombok.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class TicketBean {

    private String user_ticket;

}
