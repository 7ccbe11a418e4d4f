package com.yk.qiyeweixinmp.pageBean;

import lombok.Data;

/**
 * 客户个人信息实体类
 */
@Data
public class CustomerBean {
    /**用户编号*/
    private String user_id;
    /**客户名称*/
    private String name;
    /**客户代码*/
    private String code="";
    /**客户等级*/
    private String leve_id="0";
    /**客户分类*/
    private String type_id="0";
    /**客户信用额度*/
    private String cred_cost="0";
    /**客户上级*/
    private String supe_id="0";
    /**归属负责人*/
    private String pm_id="0";
    /**客户电话*/
    private String phon;
    /**客户传真*/
    private String fax;
    /**客户Email*/
    private String email;
    /**客户网站*/
    private String web_site;
    /**客户所在地区*/
    private String area_id="0";
    /**客户所在邮政*/
    private String post_code;
    /**客户地址*/
    private String addr;
    /**发票自定义代码*/
    private String proj_code;
    /**发票名称*/
    private String invo_name;
    /**发票税号*/
    private String invo_code;
    /**发票地址、电话*/
    private String invo_addr;
    /**客户开户银行名称*/
    private String bank_name;
    /**客户银行帐号*/
    private String bank_code;
    /**客户单位属性*/
    private String nt_id="0";
    /**联系人编号*/
    private String lm_uid;
    /**联系人名称*/
    private String lm_name;
    /**联系人性别*/
    private String lm_sex;
    /**联系人电话*/
    private String lm_phon="";
    /**联系人图像*/
    private String lm_img;
}
