package com.yk.qiyeweixinmp.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class PostUtil {

    /**
     * 实体类中不为null的字段转为表单参数
     */
    public static MultiValueMap<String, Object> obj2Map(Object obj) {
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass(), Object.class);
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                Object value = pd.getReadMethod() == null ? null : pd.getReadMethod().invoke(obj);
                if (value != null) {
                    map.add(pd.getName(), String.valueOf(value));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return map;
    }
}
