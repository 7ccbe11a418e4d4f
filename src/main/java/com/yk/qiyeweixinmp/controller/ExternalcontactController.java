/*
 * Proxies the external-contact tag and customer endpoints. Each handler fills an access token into
 * the endpoint URL with String.format, then forwards the request body or query parameter through
 * RestTemplate. It logs the exchange and returns the reply unchanged. The list and get handlers
 * use getAccessToken, while add, edit and del use getExternalcontactAccessToken. @CrossOrigin
 * allows browser pages on other origins to call these endpoints.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.CorpTag;
import com.yk.qiyeweixinmp.bean.EditTag;
import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.WxMpProperties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 外部联系人管理
 */
@RestController
@RequestMapping("/externalcontact")
@CrossOrigin
public class ExternalcontactController {

    private static final Logger log = LoggerFactory.getLogger(ExternalcontactController.class);

    @Resource
    private RestTemplate restTemplate;

    @Resource
    private WxMpProperties wxMpProperties;

    /**
     * 标签列表
     */
    @PostMapping("/corpTag/list")
    public Object corpTagList(@RequestBody Object obj) {
        // 接口地址
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/get_corp_tag_list?access_token=%s";
        // The list call uses the general token, not the external-contact token used by the three
        // write calls.
        url = String.format(url, wxMpProperties.getAccessToken());
        // obj is whatever JSON the client sent, deserialized into generic maps and lists, and it
        // is posted back out in that same shape.
        Object forObject = restTemplate.postForObject(url, obj, Object.class);
        log.info("{},{}", obj, forObject);
        return forObject;
    }

    /**
     * 添加标签
     */
    @PostMapping("/corpTag/add")
    public ResultBean add(@RequestBody CorpTag corpTag) {
        // 接口地址
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/add_corp_tag?access_token=%s";
        url = String.format(url, wxMpProperties.getExternalcontactAccessToken());
        // The reply is mapped into ResultBean. With the default error handler, an HTTP 4xx or 5xx
        // status throws a RestClientException instead of returning a value.
        ResultBean forObject = restTemplate.postForObject(url, corpTag, ResultBean.class);
        log.info("添加标签：{}，结果:{}", corpTag, forObject);
        return forObject;
    }

    /**
     * 编辑标签
     */
    @PostMapping("/corpTag/edit")
    public ResultBean edit(@RequestBody EditTag editTag) {
        // 接口地址
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/edit_corp_tag?access_token=%s";
        // Same pattern as add: the external-contact token and a ResultBean reply, with the EditTag
        // body passed through as given.
        url = String.format(url, wxMpProperties.getExternalcontactAccessToken());
        ResultBean forObject = restTemplate.postForObject(url, editTag, ResultBean.class);
        log.info("编辑标签：{}，结果:{}", editTag, forObject);
        return forObject;
    }

    /**
     * 删除标签
     */
    @PostMapping("/corpTag/del")
    public ResultBean del(@RequestBody Object obj) {
        // 接口地址
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/del_corp_tag?access_token=%s";
        // The delete request body is untyped, so its fields are not checked here before being
        // forwarded.
        url = String.format(url, wxMpProperties.getExternalcontactAccessToken());
        ResultBean forObject = restTemplate.postForObject(url, obj, ResultBean.class);
        log.info("删除标签：{}，结果:{}", obj, forObject);
        return forObject;
    }

    /**
     * 获取客户详情
     */
    @GetMapping("/get")
    public Object getExternalContact(String externalUserid) {
        // 接口地址
        String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/get?access_token=%s&external_userid=%s";
        // externalUserid comes from the query string; if it is absent, String.format writes the
        // text "null" into the URL.
        url = String.format(url, wxMpProperties.getAccessToken(), externalUserid);
        return restTemplate.getForObject(url, Object.class);
    }

}
