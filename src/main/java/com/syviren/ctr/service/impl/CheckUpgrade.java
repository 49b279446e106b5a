/*
 * Keeps an in-memory pool of upgrade tasks keyed by code and sends due ones as $0113 messages to
 * the inhe-ami-aup tag of the ws_node topic. init runs once at startup: it first cancels each task
 * returned by the checkCancelTask query, then loads rows from checkIsNewTask with URL-encoded
 * descriptions. check marks each due task Y and sends the whole task serialized as JSON. Both
 * methods share the map.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrUpgradeTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AmrUpgradeTask;
import com.syviren.utils.CodeUtil;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

@Service
public class CheckUpgrade implements ICheck, ApplicationRunner {
    private final Logger logger = LoggerFactory.getLogger(CheckUpgrade.class);
    @Autowired
    ProducerNode producerNode;
    @Autowired
	SqlSessionTemplate template;
    @Autowired
    AmrUpgradeTaskMapper amrUpgradeTaskMapper;
    /**
     * Only init adds tasks here; check changes their isExecing flag in place but never writes it
     * to the database.
     */
    private final ConcurrentHashMap<String, AmrUpgradeTask> taskList = new ConcurrentHashMap<String, AmrUpgradeTask>();
    public synchronized void check() {
    	
        Iterator<Map.Entry<String, AmrUpgradeTask>> entrys = taskList.entrySet().iterator();
        while(entrys.hasNext()) {
        	try{
	            Map.Entry<String, AmrUpgradeTask> entry = entrys.next();
	            // A task is due when isExecing is N and execTime is at or before now.
	            AmrUpgradeTask amrUpgradeTask = entry.getValue();
	            
	            // 需要定时执行
	            if ("N".equals(amrUpgradeTask.getIsExecing()) && amrUpgradeTask.getExecTime().getTime() <= new Date().getTime()) {
	            	// Marked Y before sending so later scans skip it; once send returns, the task
	            	// stays Y in memory whatever the status, so it is not sent again while it
	            	// stays in the pool.
	            	amrUpgradeTask.setIsExecing("Y");// 正在执行
	            	
	            	JSONObject root = new JSONObject();
	            	root.put("cmd","$0113");
	            	// The task is embedded as a JSON string, not a nested object, so it appears as
	            	// escaped text inside root; its description was already URL-encoded by init.
	            	root.put("amrUpgradeTask", JSONObject.toJSONString(amrUpgradeTask));
	            	root.put("timestamp",System.currentTimeMillis());
	            	// The MD5 hex is taken of root before sign is added, so the signature covers
	            	// cmd, the task text and timestamp.
	            	root.put("sign", DigestUtils.md5Hex(root.toString()));
	            	Message msg_obj = new Message("ws_node","inhe-ami-aup", CodeUtil.getMqCode(), root.toString().getBytes());
	            	SendResult result;
	            	try {
	            		result = producerNode.send(msg_obj);
	            	} catch (Exception e) {
	            		amrUpgradeTask.setIsExecing("N");// not sent: the next scan sends it again
	            		throw e;
	            	}
	            	 // Only SEND_OK is logged; any other status leaves the task at Y with no log
	            	 // line.
	            	 if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
	            		 logger.info("ctr->aup-0113 success. "+root.toString());
	            	 }
	            } else {
	                continue;
	            }
        	}catch(Exception e){
                // Errors are caught per task, so the scan continues with the remaining tasks.
                logger.error("ctr check aup task error.", e);
            }
        }
    }
	@Override
	public void init() {
		// Emptying first means a task no longer returned by checkIsNewTask drops out of the pool.
		taskList.clear();
		// 取消aup任务
        template.select("com.syviren.ctr.dao.AmrUpgradeTaskMapper.checkCancelTask", new ResultHandler<Object>(){
			@Override
			public void handleResult(ResultContext<?> context) {
				try{
					AmrUpgradeTask upgradeTask = (AmrUpgradeTask)context.getResultObject();
					// Cancellation runs for each row as the select streams results, and all of it
					// finishes before any new task is loaded.
					amrUpgradeTaskMapper.cancelTask(upgradeTask.getCode());
					
				}
				catch (Exception e) {
                    // A failing cancel is logged, and the remaining rows are still processed.
                    logger.error("ctr cancel aup task error.", e);
				}
			}
        	
        });
		// 读取新任务到任务池
		template.select("com.syviren.ctr.dao.AmrUpgradeTaskMapper.checkIsNewTask", new ResultHandler<Object>(){
			@Override
			public void handleResult(ResultContext<?> context) {
				try{
					AmrUpgradeTask upgradeTask = (AmrUpgradeTask)context.getResultObject();
					// UTF-8 URL encoding turns a space into +; a null description throws
					// NullPointerException, and the catch skips that row.
					upgradeTask.setDescription(URLEncoder.encode(upgradeTask.getDescription(),"UTF-8"));
					// putIfAbsent keeps the first row for a code and ignores later duplicates.
					taskList.putIfAbsent(upgradeTask.getCode(),upgradeTask);
				}
				catch (Exception e) {
                    logger.error("ctr init aup task error.", e);
				}
			}
        	
        });
	}
	/**
	 * Spring Boot calls this once after startup, which runs the cancel and load steps of init.
	 */
	@Override
	public void run(ApplicationArguments args) throws Exception {
		init();
	}
}
