/*
 * Lombok data holder for one schedule entry (times, summary, description, reminders and
 * attendees), with snake_case field names that serve directly as JSON keys.
 */
package com.yk.qiyeweixinmp.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.List;

@Data
public class Schedule {

    private String start_time;
    private String end_time;
    private String summary;
    private String description;
    private Reminders reminders;
    private List<Attendees>  attendees;
    /**
     * Jackson omits schedule_id from the serialized JSON when it is null, so a schedule without an
     * id produces no schedule_id key.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String schedule_id;

}
