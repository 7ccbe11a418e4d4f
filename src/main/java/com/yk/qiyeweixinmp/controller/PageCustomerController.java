package com.yk.qiyeweixinmp.controller;

import com.alibaba.fastjson.JSON;
import com.yk.qiyeweixinmp.bean.ButtonInteraction;
import com.yk.qiyeweixinmp.bean.MainTitle;
import com.yk.qiyeweixinmp.bean.TemplateCard;
import com.yk.qiyeweixinmp.pageBean.EstaBindBean;
import com.yk.qiyeweixinmp.util.FileUtil;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/pageCustomer")
@CrossOrigin
public class PageCustomerController {
    private static final Logger log = LoggerFactory.getLogger(PageCustomerController.class);
    @Resource
    private RestTemplate restTemplate;
    @Value("${qywx.qywxServerUrl}")
    private String qywxServerUrl;

    /** 申请关联共享客户：保存申请，给绑定人发送审核卡片，审核结果由WxPortalController处理*/
    @PostMapping("/estaBindApply")
    public Object estaBindApply(EstaBindBean estaBind, HttpServletRequest request) {
        estaBind.setFr_uid(PageQueryController.getUserid(request));
        String fileName = String.valueOf(System.currentTimeMillis());
        FileUtil.writeToFile(fileName, JSON.toJSONString(estaBind));

        MainTitle mainTitle = new MainTitle();
        mainTitle.setTitle("关联共享客户：" + estaBind.getEstName());
        mainTitle.setDesc("联系人：" + estaBind.getName());
        TemplateCard templateCard = new TemplateCard();
        templateCard.setMain_title(mainTitle);
        templateCard.setTask_id("apply@" + estaBind.getFr_uid() + "@" + fileName);
        ButtonInteraction buttonInteraction = new ButtonInteraction();
        buttonInteraction.setTouser(estaBind.getTo_uid());
        buttonInteraction.setTemplate_card(templateCard);
        Object body = restTemplate.postForObject(qywxServerUrl + "/message/sendButtonInteractionMessage", buttonInteraction, Object.class);
        FileUtil.writeToFile(fileName + "&resp", JSON.toJSONString(body));
        log.info("关联共享客户申请:{},结果:{}", estaBind, body);
        return body;
    }
}
