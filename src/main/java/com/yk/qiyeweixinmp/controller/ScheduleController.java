/*
 * Adds, deletes and updates calendar schedules through the WeChat Work OA schedule API, using the
 * access token held in WxMpProperties. Add and update first normalise the start time and derive an
 * end time from it before posting the JSON body unchanged otherwise, while delete copies the
 * nested schedule id to the top level. Each handler returns the API's response mapped to a
 * ResultBean.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.ResultBean;
import com.yk.qiyeweixinmp.bean.ScheduleBean;
import com.yk.qiyeweixinmp.bean.WxMpProperties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/schedule")
public class ScheduleController {
	private static final Logger log = LoggerFactory.getLogger(ScheduleController.class);
    @Resource
    private RestTemplate restTemplate;
    @Resource
    private WxMpProperties wxMpProperties;

    
    @PostMapping("/add")
    public ResultBean add(@RequestBody ScheduleBean schedule) {
    	// A null start_time or a missing nested schedule fails here with a NullPointerException
    	// before any remote call is made.
    	String startTime = schedule.getSchedule().getStart_time();
    	// A 13-digit value has its last three digits dropped, for example "1234567890123" becomes
    	// "1234567890"; a value of any other length is kept as is.
    	if(startTime.length() == 13) {
    		startTime = startTime.substring(0, startTime.length()-3);
    	}
    	// The end time is set to the start plus 100. Integer.parseInt throws if the trimmed value
    	// is not numeric or exceeds the int range.
    	Integer endTime = Integer.parseInt(startTime)+100;
    	schedule.getSchedule().setStart_time(startTime);
    	schedule.getSchedule().setEnd_time(String.valueOf(endTime));
    	// The id is cleared so the add request carries no schedule_id from the client.
    	schedule.getSchedule().setSchedule_id(null);
    		
		String url = "https://qyapi.weixin.qq.com/cgi-bin/oa/schedule/add?access_token=%s";
	    url = String.format(url, wxMpProperties.getAccessToken());
	    ResultBean forObject = restTemplate.postForObject(url, schedule, ResultBean.class);
	    log.info("添加日程schedule:{},forObject：{}",schedule,forObject);
		return forObject;
    }
    
    
    @PostMapping("/del")
    public ResultBean del(@RequestBody ScheduleBean schedule) {
    	
    	// The delete request reads schedule_id at the top level, so it is copied up from the
    	// nested schedule object.
    	schedule.setSchedule_id(schedule.getSchedule().getSchedule_id());
    	String url = "https://qyapi.weixin.qq.com/cgi-bin/oa/schedule/del?access_token=%s";
    	url = String.format(url, wxMpProperties.getAccessToken());
    	ResultBean forObject = restTemplate.postForObject(url, schedule, ResultBean.class);
    	log.info("删除日程schedule:{},forObject：{}",schedule,forObject);
    	return forObject;
    }
    
    
    @PostMapping("/update")
    public ResultBean update(@RequestBody ScheduleBean schedule) {
    	
    	// Uses the same trimming and start-plus-100 end time as add, but keeps schedule_id so the
    	// update can target the existing entry.
    	String startTime = schedule.getSchedule().getStart_time();
    	if(startTime.length() == 13) {
    		startTime = startTime.substring(0, startTime.length()-3);
    	}
    	Integer endTime = Integer.parseInt(startTime)+100;
    	schedule.getSchedule().setStart_time(startTime);
    	schedule.getSchedule().setEnd_time(String.valueOf(endTime));
    	
    	String url = "https://qyapi.weixin.qq.com/cgi-bin/oa/schedule/update?access_token=%s";
    	url = String.format(url, wxMpProperties.getAccessToken());
    	ResultBean forObject = restTemplate.postForObject(url, schedule, ResultBean.class);
    	log.info("修改schedule:{},forObject：{}",schedule,forObject);
    	return forObject;
    }
    
}
