/*
 * Reminder settings bean; both fields default to 0 when unset.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class Reminders {

    private int is_remind = 0;

    private int remind_before_event_secs = 0;
}
