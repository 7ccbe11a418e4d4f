/*
 * Builds and sends app messages through the message endpoints, always with getAccessToken and the
 * agent id from properties. It updates template cards and sends approval task cards whose buttons
 * depend on the approval status. It also sends one-article news messages that link to list pages,
 * and recalls sent messages. Each handler posts its result with RestTemplate and returns the raw
 * reply.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.Articles;
import com.yk.qiyeweixinmp.bean.ButtonInteraction;
import com.yk.qiyeweixinmp.bean.ButtonList;
import com.yk.qiyeweixinmp.bean.CardAction;
import com.yk.qiyeweixinmp.bean.MessageBean;
import com.yk.qiyeweixinmp.bean.MsgidBean;
import com.yk.qiyeweixinmp.bean.NewsBean;
import com.yk.qiyeweixinmp.bean.TemplateCard;
import com.yk.qiyeweixinmp.bean.UpdateTemplateCard;
import com.yk.qiyeweixinmp.bean.WxMpProperties;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/message")
public class MessageController {

    private static final Logger log = LoggerFactory.getLogger(MessageController.class);

    @Resource
    private RestTemplate restTemplate;

    @Resource
    private WxMpProperties wxMpProperties;

    /**
     * 更新模版卡片
     */
    @PostMapping("updateTemplateCard")
    public Object updateTemplateCard(@RequestBody UpdateTemplateCard updateTemplateCard) {
        // Any agentid supplied by the client is overwritten with the configured one.
        updateTemplateCard.setAgentid(wxMpProperties.getAgentId());
        // 接口地址
        String url = "https://qyapi.weixin.qq.com/cgi-bin/message/update_template_card?access_token=%s";
        url = String.format(url, wxMpProperties.getAccessToken());
        Object forObject = restTemplate.postForObject(url, updateTemplateCard, Object.class);
        log.info("发送内容{}，发送结果：{}", updateTemplateCard, forObject);
        return forObject;
    }

    /**
     * 发送任务消息模版
     */
    @PostMapping("sendButtonInteractionMessage")
    public Object sendButtonInteractionMessage(@RequestBody ButtonInteraction buttonInteraction) {
        // template_card must be present, since getTask_id on a null card throws
        // NullPointerException.
        TemplateCard template_card = buttonInteraction.getTemplate_card();

        List<ButtonList> button_list = new LinkedList<>();
        // Example: with qywxServerUrl "h" and task_id 42, the URL is
        // "h/authorize?type=message&taskId=42"; the card action and the rejected button both use
        // it.
        String cardUrl = wxMpProperties.getQywxServerUrl() + "/authorize?type=message&taskId=" + template_card.getTask_id();
        // Status "1" turns the card into text_notice with an empty button list. Status "2" gives a
        // single "已驳回" button linking to cardUrl. Any other value, null included, gives the two
        // buttons "驳回" and "同意", carrying keys "2" and "1".
        if ("1".equals(buttonInteraction.getApproval_status())) {
            // 修改为文本
            template_card.setCard_type("text_notice");
        } else if ("2".equals(buttonInteraction.getApproval_status())) {
            button_list.add(new ButtonList("已驳回", cardUrl, 1, 3));
        } else {
            button_list.add(new ButtonList("驳回", 3, "2"));
            button_list.add(new ButtonList("同意", 1, "1"));
        }
        // 接口地址
        String url = "https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=%s";
        url = String.format(url, wxMpProperties.getAccessToken());

        // As in updateTemplateCard, the configured agent id replaces the client's value.
        buttonInteraction.setAgentid(wxMpProperties.getAgentId());
        CardAction cardAction = new CardAction();
        cardAction.setUrl(cardUrl);

        // These setters run for every status, so any card_action or button_list the client sent is
        // replaced.
        template_card.setCard_action(cardAction);
        template_card.setButton_list(button_list);

        // The whole buttonInteraction is posted, so its other fields go out as the client sent
        // them.
        Object forObject = restTemplate.postForObject(url, buttonInteraction, Object.class);
        log.info("发送模板{}，发送结果：{}", buttonInteraction, forObject);
        return forObject;
    }

    /**
     * 发送应用消息
     */
    @PostMapping("sendMessage")
    public Object sendMessage(@RequestBody Articles articles) {
        // 接口地址
        String url = "https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=%s";
        url = String.format(url, wxMpProperties.getAccessToken());

        MessageBean messageBean = new MessageBean();
        messageBean.setAgentid(wxMpProperties.getAgentId());
        messageBean.setMsgtype("news");

        // 跳转路径
        String skipUrl = null;
        // send_type "2" links to busiList and "3" links to finaList. Any other value leaves the
        // url null and sets btntxt to a single space.
        if ("2".equals(articles.getSend_type())) {
            skipUrl = wxMpProperties.getQywxServerUrl() + "/authorize?type=busiList";
        } else if ("3".equals(articles.getSend_type())) {
            skipUrl = wxMpProperties.getQywxServerUrl() + "/authorize?type=finaList";
        } else {
            articles.setBtntxt(" ");
        }
        articles.setUrl(skipUrl);

        // The recipients are taken from the article, which is the only input this handler
        // receives.
        messageBean.setTouser(articles.getTouser());

        // The news payload always holds exactly one article, the one from the request.
        List<Articles> list = new ArrayList<>();
        list.add(articles);
        NewsBean newsBean = new NewsBean();
        newsBean.setArticles(list);

        messageBean.setNews(newsBean);

        Object forObject = restTemplate.postForObject(url, messageBean, Object.class);
        log.info("发送内容{}，发送结果：{}", messageBean, forObject);
        return forObject;
    }

    /**
     * 撤回应用消息
     */
    @PostMapping("recall")
    public Object recall(@RequestBody MsgidBean msgidBean) {
        // 接口地址
        String url = "https://qyapi.weixin.qq.com/cgi-bin/message/recall?access_token=%s";
        url = String.format(url, wxMpProperties.getAccessToken());
        // The msgid is forwarded unchanged, so only the messages this token's app can reach are
        // recalled.
        Object forObject = restTemplate.postForObject(url, msgidBean, Object.class);
        log.info("撤回应用消息...发送内容{}，发送结果：{}", msgidBean, forObject);
        return forObject;
    }
}
