/*
 * Lombok-generated accessors carry four plain string fields.
 */
package com.yk.qiyeweixinmp.pageBean;

import lombok.Data;

@Data
public class EstaCommBean {
    private String user_id;
    private String esta_id;
    private String cont;
    private String acce_url;
}
