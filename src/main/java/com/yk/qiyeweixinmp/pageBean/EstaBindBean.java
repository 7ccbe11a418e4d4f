package com.yk.qiyeweixinmp.pageBean;

import lombok.Data;

/**
 * 负责人与客户的绑定
 */
@Data
public class EstaBindBean {

    /**被绑定人编号*/
    private String fr_uid;
    /**绑定人*/
    private String to_uid;
    /**用户编号*/
    private String user_id;
    /**客户编号*/
    private String esta_id;
    /**联系人编号*/
    private String lm_uid;
    /**负责人名称*/
    private String name;
    /**客户名称*/
    private String estName;
    /**联系人名称*/
    private String stafName;
    /**联系人电话*/
    private String phon;
    /**性别*/
    private String sex;
    /**职位*/
    private String posi;
    /**联系人图像*/
    private String img;
}
