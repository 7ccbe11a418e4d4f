/*
 * Handles WeChat Work callbacks for two configurations: the custom app (sToken/sEncodingAESKey)
 * and customer contact (eToken/eEncodingAESKey). Each GET endpoint verifies the callback URL, and
 * each POST endpoint decrypts the XML body, converts it to JSON and dispatches on MsgType and
 * Event. Template-card button events either settle a stored "apply" request, read from files keyed
 * by the task id, or forward a bill decision to the business server. Tag-change events are looked
 * up through the corp tag API and posted to LabeChan.ihtm. Customer changes are pushed over
 * WebSocket to the external user id.
 */
package com.yk.qiyeweixinmp.controller;

import com.alibaba.fastjson.JSON;
import com.qq.weixin.mp.aes.AesException;
import com.qq.weixin.mp.aes.WXBizMsgCrypt;
import com.yk.qiyeweixinmp.bean.Articles;
import com.yk.qiyeweixinmp.bean.BillExamBean;
import com.yk.qiyeweixinmp.bean.Button;
import com.yk.qiyeweixinmp.bean.LabeChan;
import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.ServerResponseBean;
import com.yk.qiyeweixinmp.bean.TagBean;
import com.yk.qiyeweixinmp.bean.TagGroup;
import com.yk.qiyeweixinmp.bean.TagResultBean;
import com.yk.qiyeweixinmp.bean.UpdateTemplateCard;
import com.yk.qiyeweixinmp.bean.WxMpProperties;
import com.yk.qiyeweixinmp.pageBean.EstaBindBean;
import com.yk.qiyeweixinmp.server.WebSocketServer;
import com.yk.qiyeweixinmp.util.FileUtil;
import com.yk.qiyeweixinmp.util.PostUtil;

import java.io.IOException;
import java.util.List;

import javax.annotation.Resource;

import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class WxPortalController {

    private static final Logger log = LoggerFactory.getLogger(WxPortalController.class);
    @Resource
    private WebSocketServer webSocketServer;
    @Resource
    private WxMpProperties wxMpProperties;
    @Resource
    private RestTemplate restTemplate;
    //应用的Token
    @Value("${application.token}")
    private String sToken;
    //应用的EncodingAESKey
    @Value("${application.encodingAESKey}")
    private String sEncodingAESKey;
    /**
     * Base URL of the internal message service, which gets "/message/sendMessage" and
     * "/message/updateTemplateCard" appended.
     */
    @Value("${qywx.qywxServerUrl}")
    private String qywxServerUrl;
    /**
     * A format pattern whose %s is replaced by an endpoint name such as "EstaBindExam.ihtm".
     */
    @Value("${qywx.serverUrl}")
    private String serverUrl;

    //客户联系 Token
    @Value("${externalcontact.token}")
    private String eToken;
    @Value("${externalcontact.encodingAESKey}")
    private String eEncodingAESKey;
    //获取测试鉴权
    @GetMapping("customProcessMsg")
    public String validateCustomProcessMsg(@RequestParam(name = "msg_signature") String msgSignature,
                                           @RequestParam(name = "timestamp") String timestamp,
                                           @RequestParam(name = "nonce") String nonce,
                                           @RequestParam(name = "echostr") String echostr) throws AesException {

        log.info("自定义应用。。。。。。。。接收到来自微信服务器的customProcessMsg认证消息：[{}, {}, {}, {}]", msgSignature,
                timestamp, nonce, echostr);
        // A new crypto helper is built per request from the app token, AES key and corp id.
        // VerifyURL checks the signature and returns the decrypted echostr, which must be the
        // response body for verification to pass.
        WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(sToken, sEncodingAESKey, wxMpProperties.getCorpid());
        return wxcpt.VerifyURL(msgSignature, timestamp, nonce, echostr);

    }
    @PostMapping("customProcessMsg")
    public void customProcessMsg(String msg_signature, String timestamp, String nonce,
                                 @RequestBody String userDTO) throws AesException {
        log.info("自定义应用。。。。。。。。接收到来自微信服务器的customProcessMsg认证消息");
        WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(sToken, sEncodingAESKey, wxMpProperties.getCorpid());
        // Throws AesException when the signature does not match or decryption fails, so nothing
        // below runs.
        String sMsg = wxcpt.DecryptMsg(msg_signature, timestamp, nonce, userDTO);
        // XML.toJSONObject keeps the root element as a key, which is why the payload is read from
        // "xml".
        JSONObject jsonObject = XML.toJSONObject(sMsg);
        JSONObject xml = jsonObject.getJSONObject("xml");
        String msgType = xml.getString("MsgType");
        log.info("customProcessMsg：{}，msgType：{}",jsonObject,msgType);

        if("event".equals(msgType)){
            String event = xml.getString("Event");
            if("template_card_event".equals(event)){
                String taskId = xml.getString("TaskId");
                String eventKey = xml.getString("EventKey");
                // Task ids containing "apply" are split on "@", and the third part is the file
                // key. For example, "apply@a@123" reads "123" and "123&resp". An id with fewer
                // than three parts throws ArrayIndexOutOfBoundsException.
                if(taskId.indexOf("apply")>-1){
                    String[] taskIdParts = taskId.split("@");
                    StringBuffer applyBuffer = null,respBuffer= null;
                    try {
                        applyBuffer = FileUtil.readFile(taskIdParts[2],true);
                        respBuffer = FileUtil.readFile(taskIdParts[2]+ "&resp",true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If either file cannot be read, handling stops with no card update and no
                        // notification.
                        return;
                    }
                    EstaBindBean estaBind = JSON.parseObject(applyBuffer.toString(),EstaBindBean.class);
                    ResultBean result = JSON.parseObject(respBuffer.toString(),ResultBean.class);
                    if(estaBind == null || result == null){//申请已处理或未保存
                        return;
                    }
                    Button button = new Button();
                    UpdateTemplateCard updateTemplateCard = new UpdateTemplateCard();
                    // The response_code stored with the original card message is put into the
                    // update request.
                    updateTemplateCard.setResponse_code(result.getResponse_code());
                    String msg = "已驳回";
                    // Only EventKey "1" counts as approval and posts the bind data to
                    // EstaBindExam.ihtm. Any other key keeps the reject text. Both outcomes still
                    // notify the applicant and relabel the button.
                    if(eventKey.equals("1")){
                        msg = "已同意";
                        String url = String.format(serverUrl, "EstaBindExam.ihtm");
                        // PostUtil.obj2Map turns the bean into a map that is posted as the request
                        // body. The server reply is only logged.
                        ServerResponseBean body = restTemplate.postForObject(url, PostUtil.obj2Map(estaBind), ServerResponseBean.class);
                        log.info("绑定客户审核:,请求数据:{},body:{}",estaBind,body);
                    }
                    // The applicant is notified before the card button is replaced.
                    sendButtonInteractionMessage(estaBind,msg);
                    button.setReplace_name(msg);
                    updateTemplateCard.setButton(button);
                    // The replacement button label is the same status text that the applicant
                    // receives.
                    Object body = restTemplate.postForEntity(qywxServerUrl + "/message/updateTemplateCard", updateTemplateCard, Object.class).getBody();
                    log.info("改变审核人按钮结果:{}",body);
                }else {
                    //----------处理请求单据的审核结果---------------
                    String  userName = xml.getString("FromUserName");
                    // Task ids without "apply" are treated as bill approvals: the task id, the
                    // clicked EventKey as stat and the sender's user id are posted to
                    // BillExam.ihtm.
                    BillExamBean billExamBean = new BillExamBean();
                    billExamBean.setTask_id(taskId);
                    billExamBean.setStat(eventKey);
                    billExamBean.setUser_id(userName);
                    String url = wxMpProperties.getServerUrl();
                    url = String.format(url, "BillExam.ihtm");
                    ResponseEntity<ServerResponseBean> responseEntity = restTemplate.postForEntity(url, billExamBean, ServerResponseBean.class);
                    ServerResponseBean body = responseEntity.getBody();
                    log.info("请求单据审核：{},结果{}",billExamBean,body);
                }
            }
        }
    }
    /**
     * Sends the status to the original requester (fr_uid) as an article titled with the
     * establishment name, with the contact name and status in an HTML description. The service
     * reply is only logged.
     */
    public void sendButtonInteractionMessage(EstaBindBean estaBind,String status){
        Articles articles = new Articles();
        articles.setTitle(estaBind.getEstName());
        articles.setDescription("<div>联系人："+estaBind.getName()+"</div><div>关联共享人结果：</div><div class=\"highlight\">"+status+"</div>");
        articles.setTouser(estaBind.getFr_uid());
        Object body = restTemplate.postForEntity(qywxServerUrl + "/message/sendMessage", articles, Object.class).getBody();
        log.info("推送审核结果通知:{}",body);
    }


    /**
     * Echoes the file-name part as plain text; for example, /WW_verify_abc.txt returns "abc".
     */
    @GetMapping(value = "/WW_verify_{param}.txt", produces = MediaType.TEXT_PLAIN_VALUE)
    public String getVerify(@PathVariable String  param){
        return  param;
    }

    //获取客户联系测试鉴权
    @GetMapping("externalcontact")
    public String validateExternalcontact(@RequestParam(name = "msg_signature") String msgSignature,
                                          @RequestParam(name = "timestamp") String timestamp,
                                          @RequestParam(name = "nonce") String nonce,
                                          @RequestParam(name = "echostr") String echostr) throws AesException {

        log.info("自定义应用。。。。。。。。接收到来自微信服务器的externalcontact认证消息：[{}, {}, {}, {}]", msgSignature,
                timestamp, nonce, echostr);
        // Same verification as the app callback, but with the customer-contact token and key.
        WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(eToken, eEncodingAESKey, wxMpProperties.getCorpid());
        return wxcpt.VerifyURL(msgSignature, timestamp, nonce, echostr);
    }
    //客户联系事件：标签变更、客户群变更、企业客户变更
    @PostMapping("externalcontact")
    public void externalcontact(String msg_signature, String timestamp, String nonce,
                                @RequestBody String userDTO) throws AesException {
        log.info("接收到来自微信服务器的externalcontact认证消息");
        WXBizMsgCrypt wxcpt = new WXBizMsgCrypt(eToken, eEncodingAESKey, wxMpProperties.getCorpid());
        String sMsg = wxcpt.DecryptMsg(msg_signature, timestamp, nonce, userDTO);
        JSONObject jsonObject = XML.toJSONObject(sMsg);
        JSONObject xml = jsonObject.getJSONObject("xml");
        String msgType = xml.getString("MsgType");
        log.info("externalcontact ：{}，msgType：{}",jsonObject,msgType);

        if("event".equals(msgType)){
            String event = xml.getString("Event");
            // Tag events whose ChangeType is "shuffle" fall through every branch below and are
            // ignored.
            String changeType = xml.getString("ChangeType");
            /*tag_group：标签组，
tag：标签，
group_id：标签组id，
tag_id：标签id，
create：创建事件 ，
edit：标签变更 ，
shuffle：标签打乱重排，
delete：标签删除*/
            if ("change_external_tag".equals(event) && !"shuffle".equals(changeType)) {
                String tagType = xml.getString("TagType");
                String id = xml.getString("Id");
                sendTagChangeType(id, tagType, changeType);

            } else if ("change_external_chat".equals(event)) {
                // Group-chat events are only logged.
                log.info("客户群事件,事件:{}", changeType);
            } else if ("change_external_contact".equals(event)) {
                String externalUserID = xml.getString("ExternalUserID");
                log.info("企业客户事件,事件:{},企业服务人员的UserID：{},外部联系人的userid：{}",changeType, xml.getString("UserID"),externalUserID);
                // The change type (for example "add_external_contact") is pushed to the WebSocket
                // session registered under the external user's id.
                webSocketServer.sendInfo(changeType, externalUserID);
            }
        }
    }
    //标签变化事件：查询标签（组）信息后通知业务服务
    // tag_id：标签Id  grou_id 标签组id
    //标签类型，tag_group为标签组
    //changeType: create：创建事件 ，edit：标签变更 ，delete：标签删除
    private void sendTagChangeType(String id,String tagType,String changeType) {
        // Maps the event to a LabeChan type: delete gives GROU_DELE or TAG_DELE, create gives
        // GROU_ADD or TAG_ADD, and any other change gives GROU_UPDA or TAG_UPDA. For non-delete
        // events it fills in names from the corp tag list, then posts the result to LabeChan.ihtm.
        log.info("id:{},事件:{},标签类型：{}",id,changeType,tagType);
        LabeChan labeChan = new LabeChan();
        // For deletes no lookup is made, and only the type and the group or tag id are sent.
        if("delete".equals(changeType)){
            //web使用标签、标签组为删除状态
            if("tag_group".equals(tagType)){
                labeChan.setType("GROU_DELE");
                labeChan.setGrou_id(id);
            }else {
                labeChan.setType("TAG_DELE");
                labeChan.setTag_id(id);
            }
        }else {
            if("tag_group".equals(tagType)){
                if("create".equals(changeType)){
                    labeChan.setType("GROU_ADD");
                }else {
                    labeChan.setType("GROU_UPDA");
                }
            }else {
                if("create".equals(changeType)){
                    labeChan.setType("TAG_ADD");
                }else {
                    labeChan.setType("TAG_UPDA");
                }
            }
            String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/get_corp_tag_list?access_token=%s";
            url = String.format(url, wxMpProperties.getAccessToken());
            JSONObject json= new JSONObject();
            String key = "tag_id";
            if("tag_group".equals(tagType)){
                key = "group_id";
            }
            // Builds a body such as {"tag_id":["id"]}, or {"group_id":["id"]} for a tag group, so
            // the API returns only the matching entries.
            json.putOpt(key,new String[]{id});

            TagResultBean tagResultBean = restTemplate.postForObject(url,json.toString(),TagResultBean.class);

            // The name fields are filled only when errmsg is exactly "ok". Otherwise the
            // notification still goes out with just the type.
            if(tagResultBean.getErrmsg().equals("ok")){
                List<TagGroup> tagGroup = tagResultBean.getTag_group();
                // grou_id is set to each group as it is visited. A group-id match sets the name
                // and ends the loop. A tag match sets tag_id and name and ends only the scan of
                // that group's tags.
                for(TagGroup tag_group :tagGroup){
                    labeChan.setGrou_id(tag_group.getGroup_id());
                    if(id.equals(tag_group.getGroup_id())){
                        labeChan.setName(tag_group.getGroup_name());
                        break;
                    }else {
                        for(TagBean tagBean:tag_group.getTag()){
                            if(id.equals(tagBean.getId())){
                                labeChan.setTag_id(tagBean.getId());
                                labeChan.setName(tagBean.getName());
                                break;
                            }
                        }
                    }
                }
            }
        }
        try {
            //新增标签时，延迟3秒执行
            if(labeChan.getType().equals("TAG_ADD")){
                // Thread.sleep holds the callback request thread for those 3 seconds before the
                // notification is posted.
                Thread.sleep(3000);
            }
            // The properties' server URL pattern gets the endpoint name in place of its %s.
            String url = wxMpProperties.getServerUrl();
            url = String.format(url, "LabeChan.ihtm");
            ResponseEntity<ServerResponseBean> responseEntity = restTemplate.postForEntity(url, labeChan, ServerResponseBean.class);
            ServerResponseBean body = responseEntity.getBody();
            log.info("请求：{},结果{}",labeChan,body);
        } catch (InterruptedException e) {
            // If the sleep is interrupted, the stack trace is printed and the notification is not
            // sent.
            e.printStackTrace();
        }
    }

}
