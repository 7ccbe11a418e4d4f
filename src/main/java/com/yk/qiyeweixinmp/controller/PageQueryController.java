/*
 * Forwards the mobile pages' queries, bill creations and edits, and approval actions to a backend
 * server whose base address is a format template with a single slot for the endpoint name. Nearly
 * every handler first reads the user id from the HTTP session and attaches it to the outgoing
 * request, so a missing session stops the call with a ServiceException before anything is sent.
 * Uploaded files are first saved through FileUtil, and the resulting attachment list is put on the
 * bean before the bean is posted. The one exception is the external-contact lookup, which goes to
 * the WeChat Work API with the shared access token rather than to the backend.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.AttaBean;
import com.yk.qiyeweixinmp.bean.BillExamBean;
import com.yk.qiyeweixinmp.bean.FeeBillBean;
import com.yk.qiyeweixinmp.bean.LoanBillAddBean;
import com.yk.qiyeweixinmp.bean.ParameterBean;
import com.yk.qiyeweixinmp.bean.PayBillBean;
import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.ServerResponseBean;
import com.yk.qiyeweixinmp.bean.WxMpProperties;
import com.yk.qiyeweixinmp.exception.ServiceException;
import com.yk.qiyeweixinmp.pageBean.PageQueryBean;
import com.yk.qiyeweixinmp.util.BrowserUtil;
import com.yk.qiyeweixinmp.util.FileUtil;
import com.yk.qiyeweixinmp.util.PostUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/page")
@CrossOrigin
public class PageQueryController {
	private static final Logger log = LoggerFactory.getLogger(PageQueryController.class);
	@Resource
	private RestTemplate restTemplate;
	@Resource
	private WxMpProperties wxMpProperties; 
	/**
	 * Template with one %s placeholder; each handler fills it with an endpoint name such as
	 * "FtList.ihtm" to build the backend URL.
	 */
	@Value("${qywx.serverUrl}")
	private String serverUrl; 
	/**
	 * Defaults to "yes" when the property is absent, and is passed as the second argument to every
	 * FileUtil.saveFile call in this class.
	 */
	@Value("${system.strParent:yes}")
	String strParent;
    
    /** 带上会话中的userid和原查询参数，转发到服务端接口*/
    public Object getReturn(HttpServletRequest request,String url ) {
    	// Read before formatting so the caller's own parameters can be appended to the backend URL
    	// unchanged; a request with no query string yields null, which is replaced with "" below.
    	String queryString = request.getQueryString();
    	String user_id = getUserid(request);
    	if(queryString == null) {
    		queryString = "";
    	}
    	// The first argument fills the slot inside serverUrl and the next two fill the appended
    	// placeholders, so user "u1" with query "page=2" gives a URL ending in
    	// "LoanBillInfo.ihtm?user_id=u1&page=2". An empty query leaves a trailing "&".
    	url = String.format(serverUrl + "?user_id=%s&%s", url,user_id,queryString);
    	// Wrapped in URI.create so RestTemplate does not treat the string as a template or
    	// re-encode it; the body is returned as whatever generic structure the JSON maps to.
    	Object forObject = restTemplate.getForObject(URI.create(url), Object.class);
    	log.info("请求：{},结果：{}",url,forObject);
    	return forObject;
    }
    
    
    /**
     * Static so it can be shared as the session gate. It throws instead of returning null, so the
     * "userid != null" checks in the handlers below are always true once it returns.
     */
    public static String getUserid(HttpServletRequest request) {
    	String userid = (String)request.getSession().getAttribute("userid");
    	if(userid == null) {
    		throw new ServiceException("获取用户userid有误,请重新点击工作台");
    	}
    	return userid;
    }
    
    @GetMapping("/getCurExternalContact")
    public ResultBean getCurExternalContact(String userId,HttpServletRequest request) {
    	// The returned id is discarded; the call is there only to reject requests that have no
    	// session user.
    	getUserid(request);
		String url = "https://qyapi.weixin.qq.com/cgi-bin/externalcontact/get?access_token={access_token}&external_userid={external_userid}";
	    // The two values fill {access_token} and {external_userid} in order, with RestTemplate
	    // expanding and encoding them.
	    ResultBean resultBean = restTemplate.getForObject(url, ResultBean.class, wxMpProperties.getAccessToken(), userId);
	    log.info("userId:{},联系人信息：{}",userId,resultBean);
		return resultBean;
    	
    }
    
    
    /** 库存借入单管理列表*/
    @GetMapping("/getLoanBillInfo")
    public Object LoanBillInfo(HttpServletRequest request) {
    	return getReturn(request, "LoanBillInfo.ihtm");
    }
    
    /** 获取待审核业务列表*/
    @GetMapping("/getBusiListForExam")
    public Object BusiListForExam(HttpServletRequest request) {
    	return getReturn(request, "BusiListForExam.ihtm");
    }
    
    /** 获取待审核流水列表*/
    @GetMapping("/getFinaListForExam")
    public Object FinaListForExam(HttpServletRequest request) {
    	return getReturn(request, "FinaListForExam.ihtm");
    }
    
    /** 收付款退款查询*/
    @GetMapping("/getAdjuInfo")
    public Object AdjuInfo(HttpServletRequest request) {
    	return getReturn(request, "AdjuInfo.ihtm");
    }
    
    /** 发票信息查询*/
    @GetMapping("/getInvoInfo")
    public Object InvoInfo(HttpServletRequest request) {
    	return getReturn(request, "InvoInfo.ihtm");
    }
    
    /** 收入信息查询*/
    @GetMapping("/getIncoInfo")
    public Object IncoInfo(HttpServletRequest request) {
    	return getReturn(request, "IncoInfo.ihtm");
    }
    
    /** 转账单查询*/
    @GetMapping("/getTranInfo")
    public Object TranInfo(HttpServletRequest request) {
    	return getReturn(request, "TranInfo.ihtm");
    }
    
    /** 收款单信息查询*/
    @GetMapping("/getReceInfo")
    public Object ReceInfo(HttpServletRequest request) {
    	return getReturn(request, "ReceInfo.ihtm");
    }
    
    /** 未审核单据查询*/
    @GetMapping("/getBillExamNoFlow")
    public Object BillExamNoFlow(HttpServletRequest request) {
    	return getReturn(request, "BillExamNoFlow.ihtm");
    }
    
    /** 收款单据查詢*/
    @GetMapping("/getBillRevo")
    public Object BillRevo(HttpServletRequest request) {
    	return getReturn(request, "BillRevo.ihtm");
    }
    
    /**付款单详情*/
    @GetMapping("/payBillInfo")
    public Object payBillInfo(HttpServletRequest request,String id) {
    	log.info("付款单详情。。。。。。。。{}",id);
    	// The browser check comes before the session lookup, so requests from outside the WeChat
    	// browser get the error message even when they have no session.
    	if(!BrowserUtil.isWXbrowser(request)) {
    		return BrowserUtil.errMsg();
    	}
    	String url  = serverUrl;
		String userid = getUserid(request);
		// The braces are URI template variables rather than format specifiers, so String.format
		// leaves them alone and getForObject fills them from id and userid, in that order.
		url = String.format(url, "PayBillInfo.ihtm?id={id}&user_id={user_id}");
		log.info("付款单详情 url{}",url);
		return restTemplate.getForObject(url, Object.class, id, userid);
    }
    
    /**费用单 */
    @GetMapping("/feeBill")
    public Object feeBill(HttpServletRequest request,String id) {
    	log.info("费用单。。。。。。。。{}",id);
    	if(!BrowserUtil.isWXbrowser(request)) {
    		return BrowserUtil.errMsg();
    	}
		String url  = serverUrl;
		String userid = getUserid(request);
		url = String.format(url, "FeeBillInfo.ihtm?id={id}&user_id={user_id}");
		log.info("费用单 url{}",url);
		return restTemplate.getForObject(url, Object.class, id, userid);
    }
    
    /**业务类型列表 */
    @GetMapping("/ftList") 
    public Object ftList() {
    	String url  = serverUrl;
    	// Needs no session user, so it is one of the few handlers here that never calls getUserid.
    	url = String.format(url, "FtList.ihtm");
    	Object forObject = restTemplate.getForObject(url, Object.class);
    	log.info("url：{}，forObject:{}",url,forObject);
    	return forObject;
    }
   
    /**业务列表 */
    @GetMapping("/baList") 
    public Object baList(HttpServletRequest request,String ts_id) {
		// A request without a session user throws here before any URL is built.
		String userid = getUserid(request);
		String url  = serverUrl;
		if (userid != null) {
			// ts_id is forwarded as given and may be null if the client omits it.
			url = String.format(url, "BaList.ihtm?ts_id={ts_id}&user_id={user_id}");
			Object forObject = restTemplate.getForObject(url, Object.class, ts_id, userid);
			log.info("url：{}，forObject:{}",url,forObject);
			return forObject;
		}
        return null;
    }
     
	/**商机管理列表 */
    @GetMapping("/isList")
    public Object isList(HttpServletRequest request) {
    	String userid = getUserid(request);
    	String url  = serverUrl;
    	if (userid != null) {
    		url = String.format(url, "TsList.ihtm?user_id={user_id}");
    		Object forObject = restTemplate.getForObject(url, Object.class, userid);
    		log.info("forObject:{}",forObject);
    		return forObject;
    	}
    	return null;
    }
    
    @PostMapping("/feeBillAdd")
    public Object feeBillAdd(FeeBillBean obj,HttpServletRequest request,
    		@RequestParam(value = "files",required = false) MultipartFile[] files) {
    	// The session id overwrites any user_id the client bound into the bean, so a form cannot
    	// act as another user.
    	String userid = getUserid(request);
    	obj.setUser_id(userid);
    	String url = serverUrl;
    	url= String.format(url, "FeeBillAdd.ihtm");
    	// Only the newly uploaded files become the attachment list; without uploads, whatever
    	// acces the client bound is sent as is.
    	if(files!= null) {
    		obj.setAcces(FileUtil.saveFile(files, strParent));
    	}
    	ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
    	log.info("请求新增费用单：{},结果{}",obj,body); 
    	return body;
    }
    
    
    @PostMapping("/feeBillUpda")
    public Object feeBillUpda(FeeBillBean obj,HttpServletRequest request,
    		@RequestParam(value = "files",required = false) MultipartFile[] files) {
    	String userid = getUserid(request);
    	obj.setUser_id(userid);
    	String url = serverUrl;
    	 
    	url= String.format(url, "FeeBillUpda.ihtm");
    	
    	// Attachments the client already had come first, followed by the new uploads. Unlike
    	// payBillUpda, acces is replaced even when nothing was uploaded, so a null list is sent as
    	// an empty one.
    	List<AttaBean> acces = new ArrayList<>();
    	
    	if(obj.getAcces()!= null) {
    		acces.addAll(obj.getAcces());
    	}
    	if(files != null) {
    		acces.addAll(FileUtil.saveFile(files, strParent));
    	}
    	obj.setAcces(acces);
    	
    	ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
    	log.info("修改费用单：{},结果{}",obj,body);
    	
    	return body;
    }
    
    
    
    
    @PostMapping("/payBillAdd")
    public Object payBillAdd(PayBillBean obj,HttpServletRequest request,
    		@RequestParam(value = "files",required = false) MultipartFile[] files) {
    	String userid = getUserid(request);
    	obj.setUser_id(userid);
    	String url = serverUrl;
    	url= String.format(url, "PayBillAdd.ihtm");
    	if(files!= null) {
    		obj.setAcces(FileUtil.saveFile(files, strParent));
    	}
    	ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
    	log.info("请求新增付款单：{},结果：{}",obj,body);
    	
    	return body;
    }
    
    @PostMapping("/payBillUpda")
    public Object payBillUpda(PayBillBean obj,HttpServletRequest request,
    		@RequestParam(value = "files",required = false) MultipartFile[] files) {
    	String userid = getUserid(request);
    	obj.setUser_id(userid);
    	String url = serverUrl;
    	url= String.format(url, "PayBillUpda.ihtm");
    	if(files!= null) {
    		List<AttaBean> acces = FileUtil.saveFile(files, strParent);
    		// Existing attachments are inserted at index 0, ahead of the new uploads. When no
    		// files arrive, acces is left exactly as the client sent it.
    		if(obj.getAcces()!= null) {//保留已有附件
    			acces.addAll(0, obj.getAcces());
    		}
    		obj.setAcces(acces);
    	} 
    	ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
    	log.info("请求修改付款单：{},结果：{}",obj,body);
    	return body;
    }
    
    
    
    
    
    
    @GetMapping("/busiListForSele")
    public Object busiListForSele(ParameterBean parameterBean,HttpServletRequest request) {
        String userid = getUserid(request);
        parameterBean.setUser_id(userid);
        // The search type is forced to "FEE" whatever the client sends.
        parameterBean.setSearch_type("FEE");
        
        // Paging defaults: start index 0 and page size 10, applied only when the client leaves
        // them unset.
        if(parameterBean.getStar_inde() == null) {
        	parameterBean.setStar_inde(0);//开始页
        }
        
        if(parameterBean.getPage_size() == null) {//页面条数
        	parameterBean.setPage_size(10);
        }
    	String url = serverUrl;
    	url= String.format(url, "BusiListForSele.ihtm");
    	
    	
    	if (userid != null) {
    		// The bean is flattened to a map by PostUtil.obj2Map before posting, while the bill
    		// handlers post their beans directly.
    		ServerResponseBean serverResponseBean = restTemplate.postForObject(url, PostUtil.obj2Map(parameterBean), ServerResponseBean.class);
        	return serverResponseBean;
    	}
    	return null; 
    }
    
   
    @GetMapping("/estaListForSele")
    public Object estaListForSele(ParameterBean parameterBean, HttpServletRequest request) {
    	String userid = getUserid(request);
    	parameterBean.setUser_id(userid);
    	  if(parameterBean.getStar_inde() == null) {
          	parameterBean.setStar_inde(0);//开始页
          }
          
          if(parameterBean.getPage_size() == null) {//页面条数
          	parameterBean.setPage_size(10);
          } 
          String url = serverUrl;
          url= String.format(url, "EstaListForSele.ihtm");
          if (userid != null) {
              ServerResponseBean body = restTemplate.postForObject(url, PostUtil.obj2Map(parameterBean), ServerResponseBean.class);
              log.info("url：{}，param：{},body：{}",url,PostUtil.obj2Map(parameterBean),body);
        	  return body;
          }
        return null;
    }
     	
    /**客户或供应商列表*/
    @GetMapping("/coopListOrPurcListForSele")
    public Object coopListOrPurcListForSele(ParameterBean parameterBean,HttpServletRequest request) {
    	String userid = getUserid(request);
    	parameterBean.setUser_id(userid);
    	parameterBean.setSearch_type("FEE");
    	
    	// Only pay_type "PURCHASE" sets parse_back to "1"; any other value, including null, leaves
    	// parse_back as the client sent it.
    	if("PURCHASE".equals(parameterBean.getPay_type())) {//如果是付款单，则查询供应商。
    		parameterBean.setParse_back("1");
    	}
    	log.info("{}",parameterBean);
    	String url = serverUrl;
        url= String.format(url, "CoopListOrPurcListForSele.ihtm");
        if (userid != null) {
            ServerResponseBean body = restTemplate.postForObject(url, PostUtil.obj2Map(parameterBean), ServerResponseBean.class);
            log.info("url：{}，param：{},body：{}",url,PostUtil.obj2Map(parameterBean),body);
      	  	return body;
        }
    	return null;
    }

    
    /**已提交的审批*/
    @GetMapping("/examSubmList")
    public Object examSubmList(HttpServletRequest request,PageQueryBean pageQueryBean) {
    	
		// This is mapped as a GET, yet it forwards to the backend as a POST with the bound paging
		// bean as the body.
		String url = String.format(serverUrl, "ExamSubmList.ihtm"); 
		pageQueryBean.setUser_id(getUserid(request));
		ServerResponseBean body = restTemplate.postForEntity(url, pageQueryBean, ServerResponseBean.class).getBody();
    	log.info("已提交的审批:{},body:{}",pageQueryBean,body);
		return body;
    }
    
    /**待处理的审批*/
    @GetMapping("/examWaitList")
    public Object examWaitList(HttpServletRequest request,PageQueryBean pageQueryBean) {
		// Same flow as examSubmList; only the endpoint differs.
		String url = String.format(serverUrl, "ExamWaitList.ihtm");
		pageQueryBean.setUser_id(getUserid(request));
		ServerResponseBean body = restTemplate.postForEntity(url, pageQueryBean, ServerResponseBean.class).getBody();
    	log.info("待处理的审批:{},body:{}",pageQueryBean,body);
		return body;
    }
    
    /**已处理的审批*/
    @GetMapping("/examCompList")
    public Object examCompList(HttpServletRequest request,PageQueryBean pageQueryBean) {
		// Same flow as examSubmList; only the endpoint differs.
		String url = String.format(serverUrl, "ExamCompList.ihtm");
		pageQueryBean.setUser_id(getUserid(request));
		ServerResponseBean body = restTemplate.postForEntity(url, pageQueryBean, ServerResponseBean.class).getBody();
    	log.info("已处理的审批:{},body:{}",pageQueryBean,body);
		return body;
    }
    
    @PostMapping("/billExam")
    public Object billExam(BillExamBean obj,HttpServletRequest request,
    		@RequestParam(value = "files",required = false) MultipartFile[] files) {
    	// The session user is recorded on the approval, and any uploaded files replace the bean's
    	// attachment list before posting.
    	String userid = getUserid(request);
    	obj.setUser_id(userid);
    	String url = serverUrl;
    	url= String.format(url, "BillExam.ihtm");
    	if(files!= null) {
    		obj.setAcces(FileUtil.saveFile(files, strParent));
    	}
    	ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
    	log.info("请求单据审核：{},结果{}",obj,body);
    	return body;
    }
    
    
    @PostMapping("/loanBillAdd")
    public Object loanBillAdd(LoanBillAddBean obj,HttpServletRequest request,
    		@RequestParam(value = "files",required = false) MultipartFile[] files) {
    	// Same upload handling as feeBillAdd: without files, the client-bound acces is forwarded
    	// unchanged.
    	String userid = getUserid(request);
    	obj.setUser_id(userid);
    	String url = serverUrl;
    	url= String.format(url, "LoanBillAdd.ihtm");
    	if(files!= null) {
    		obj.setAcces(FileUtil.saveFile(files, strParent));
    	}
    	ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
    	log.info("请求借出入单：{},结果{}",obj,body); 
    	return body;
    }
    
    
    @PostMapping("/loanBillUpda")
    public Object loanBillUpda(LoanBillAddBean obj,HttpServletRequest request,
    		@RequestParam(value = "files",required = false) MultipartFile[] files) {
    	
    	String userid = getUserid(request);
    	obj.setUser_id(userid);
    	String url = serverUrl;
    	url= String.format(url, "LoanBillUpda.ihtm");
    	// Same merge as payBillUpda: earlier attachments go first, and nothing changes when there
    	// are no uploads.
    	if(files!= null) {
    		List<AttaBean> acces = FileUtil.saveFile(files, strParent);
    		if(obj.getAcces()!= null) {//保留已有附件
    			acces.addAll(0, obj.getAcces());
    		}
    		obj.setAcces(acces);
    	}
    	ServerResponseBean body = restTemplate.postForEntity(url, obj, ServerResponseBean.class).getBody();
    	log.info("修改借出入单：{},结果{}",obj,body);
    	
    	return body;
    }
    
}
