package com.yk.qiyeweixinmp.bean;

import java.util.List;

import lombok.Data;

/**
 * 企业微信报销申请请求参数
 */
@Data
public class BillExamBean {
    private String user_id;//申请人id
    /**
     * Defaults keep optional fields non-null; rece_id and ba_id use "0" when absent.
     */
    private String stat = "1";//申请单状态，默认为1
    private String task_id="";//报销单号
    private String type = "1";//报销类型，默认为1
    private String mark = "";//报销事由
    private String rece_name = "";//收款方全称
    private String rece_id = "0"; //收款方供应商id，若没有则传0
    private String ba_id="0"; //收款方银行账户id，若没有则传0
    private List<AttaBean> acces;//文件

}
