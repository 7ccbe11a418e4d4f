/*
 * Carries query parameters as a Lombok @Data bean with generated accessors; fields left unset stay
 * null except the ones given defaults.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ParameterBean {

    private String user_id;         //用户id

    private String show_all;         //显示的事务所

    private String ts_id = "DF_TS";    //事务所别

    private String date_sel;        //日期查询

    private String search_key ;       //关键字查询

    private String search_type;      //查询类型

    /**
     * With no paging set, results start at offset 0 and take 10 rows.
     */
    private Integer star_inde = 0;          //接口调用起始

    private Integer page_size = 10;     //分页每页显示的数据

    private String est_id ;         //查询报销单

    private String pay_type;        //查询资金类别

    private String parse_back;         //事件检索类型
}
