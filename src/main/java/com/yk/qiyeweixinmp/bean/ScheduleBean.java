/*
 * Pairs a schedule id with the Schedule data it updates, using accessors generated by Lombok.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

//更新日程参数
@Data
public class ScheduleBean {

    private String schedule_id;
    private Schedule schedule;

}
