package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class Attendees {
    private String userid;
}
