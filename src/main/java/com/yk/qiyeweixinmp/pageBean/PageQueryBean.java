/*
 * Lombok-generated accessors carry paging and filter values for a list query.
 */
package com.yk.qiyeweixinmp.pageBean;

import lombok.Data;

@Data
public class PageQueryBean {
    private String esta_id;
    private String tag_id_str;
    private String user_id;
    private String staf_id;
    private String mng_id;
    private String mng_name;
    private String id;
    private String type;
    /**
     * Paging defaults to offset 0, size 10.
     */
    private int star_inde=0;
    private int page_size=10;
}
