/*
 * Dispatches KMC tasks over RocketMQ and closes each one when KMC reports it complete. taskList
 * holds the tasks in memory, keyed by code. At startup init calls initExecuting and then streams
 * the selectExecuting rows into taskList. Each check sends a $0114 type 0 message for every task
 * whose executing flag is "0", marking it "1" first. finish takes KMC's result and drops the task,
 * and operation forwards a $0114 message built from the caller's code, dev and type. check is
 * synchronized while taskList is concurrent, so finish can remove entries during a scan.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrClientIdTaskMapper;
import com.syviren.ctr.dto.AmrClientIdTask;
import com.syviren.ctr.service.ICheck;
import com.syviren.utils.CodeUtil;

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

/**
 * 向KMC下发任务，并在收到完成结果后结束任务
 */
@Service
public class CheckKmcTask implements ICheck, ApplicationRunner{
	/**
	 * 日志对象
	 */
	private final Logger logger = LoggerFactory.getLogger(CheckKmcTask.class);
	/**
	 * 把要下发的任务保存起来，KMC明确收到结果后，任务才全部结束
	 */
	private final ConcurrentHashMap<String, AmrClientIdTask> taskList = new ConcurrentHashMap<>();
	
	/**
	 * 发送mq对象
	 */
	@Autowired
	ProducerNode producerNode;
	
	@Autowired
	AmrClientIdTaskMapper amrClientIdTaskMapper;
	
	@Autowired
	SqlSessionTemplate template;
	
	@Override
	public void init() {
		// Runs before the select, so the rows read below reflect whatever initExecuting changes.
		amrClientIdTaskMapper.initExecuting();
		// Rows are handed over one at a time through the ResultHandler instead of being loaded as
		// a list.
		this.template.select("com.syviren.ctr.dao.AmrClientIdTaskMapper.selectExecuting", 
						new ResultHandler<Object>() {
			@Override
			public void handleResult(ResultContext<? extends Object> resultContext) {
				try{
					// A status "3" row whose code is not yet held is added. A status "5" row whose
					// code is held is removed and a $0114 type 1 message carrying only its code is
					// sent. All other rows are ignored.
					AmrClientIdTask amrClientIdTask = (AmrClientIdTask)resultContext.getResultObject();
					//判断如果为3，或者为5，且当前集合能取出来任务，则为ctr从KMC中断重启
					if(!taskList.containsKey(amrClientIdTask.getCode()) && "3".equals(amrClientIdTask.getStatus())){
						//正常启动，把全部任务放入内存中并开启扫描
						taskList.putIfAbsent(amrClientIdTask.getCode(), amrClientIdTask);
					}else if(taskList.containsKey(amrClientIdTask.getCode()) && "5".equals(amrClientIdTask.getStatus())){
						//任务未执行完成，删除
						taskList.remove(amrClientIdTask.getCode());
						JSONObject taskJson = new JSONObject();
						taskJson.put("code", amrClientIdTask.getCode());
						JSONObject rootJson = new JSONObject();
						rootJson.put("cmd", "$0114");
						rootJson.put("type","1");
						rootJson.put("content",taskJson);
						rootJson.put("timestamp", System.currentTimeMillis());
						rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
						Message msg_obj = new Message("ws_node","inhe-ami-control",CodeUtil.getMqCode(), rootJson.toString().getBytes());
						final SendResult result = producerNode.send(msg_obj);
						if( result.getSendStatus().equals( SendStatus.SEND_OK)){
							logger.info("ctr->control-0114 success. " + rootJson.toString());
						}
					}
				}catch(Exception e) {
					// Errors are logged per row, so one bad row does not stop the rest of the
					// stream.
					logger.error("Init tasks error.", e);
				}
			}
		});
	}
	
	@Override
	public void operation(JSONObject params) throws Exception {
		JSONObject taskJson = new JSONObject();
		taskJson.put("code", params.getString("code"));
		taskJson.put("dev", params.getString("dev"));
		JSONObject rootJson = new JSONObject();
		rootJson.put("cmd", "$0114");
		rootJson.put("type",params.getString("type"));
		rootJson.put("content",taskJson);
		rootJson.put("timestamp", System.currentTimeMillis());
		// The sign is the MD5 of the JSON before the sign key is added.
		rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
		Message msg_obj = new Message("ws_node","inhe-ami-control",CodeUtil.getMqCode(), rootJson.toString().getBytes());
		final SendResult result = producerNode.send(msg_obj);
		if( result.getSendStatus().equals( SendStatus.SEND_OK)){
			logger.info("ctr->control-0114 success. " + rootJson.toString());
		}
	}
	
	@Override
	public synchronized void check(){
		// The ConcurrentHashMap iterator tolerates entries that finish removes during the loop.
		Iterator<Map.Entry<String, AmrClientIdTask>> entrys = this.taskList.entrySet().iterator();
		while(entrys.hasNext()){
			try{
				Map.Entry<String, AmrClientIdTask> entry = entrys.next();
				AmrClientIdTask amrClientIdTask = entry.getValue();
				// Only idle tasks, with flag "0", are sent; tasks already marked "1" wait for
				// finish.
				if(!"0".equals(amrClientIdTask.getExecingFlag())){continue;}
				Boolean exec = false;
				if("0".equals(amrClientIdTask.getExecingFlag())){
					exec = true;
				}
				if(!exec) {continue;}
				
				amrClientIdTask.setExecingFlag("1");
				//首先更新为任务执行中进入队列，防止重复扫描
				this.amrClientIdTaskMapper.updateByPrimaryKeySelective(amrClientIdTask);
				
				JSONObject taskJson = new JSONObject();
				taskJson.put("code", amrClientIdTask.getCode());
				// Any device type other than "1" is sent as dev_type "0".
				if(amrClientIdTask.getDeviceType().equals("1")){
					taskJson.put("dev_type", "1");
				}else{
					taskJson.put("dev_type", "0");
				}
				taskJson.put("device_pwd_params", amrClientIdTask.getDevicePwdParams());
				taskJson.put("try_cycle", amrClientIdTask.getTryCycle());
				taskJson.put("try_times", amrClientIdTask.getTryTimes());
				taskJson.put("device_model", amrClientIdTask.getMeterModel());
				taskJson.put("operator", amrClientIdTask.getCoperator());
				taskJson.put("ip", amrClientIdTask.getIp());
				taskJson.put("mac", amrClientIdTask.getMac());
				JSONObject rootJson = new JSONObject();
				rootJson.put("cmd", "$0114");
				rootJson.put("type","0");
				rootJson.put("content",taskJson);
				rootJson.put("timestamp", System.currentTimeMillis());
				rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
				Message msg_obj = new Message("ws_node","inhe-ami-control",CodeUtil.getMqCode(), rootJson.toString().getBytes());
				SendResult result;
				try {
					// If the send throws, only the in-memory flag goes back to "0"; the row
					// already saved with "1" is not rewritten.
					result = producerNode.send(msg_obj);
				} catch (Exception e) {
					amrClientIdTask.setExecingFlag("0");// not sent: the next scan sends it again
					throw e;
				}
				if( result.getSendStatus().equals( SendStatus.SEND_OK)){
					logger.info("ctr->control-0114 success. " + rootJson.toString());
				}
			}catch(Exception e) {
				// Caught per entry so that one failing task does not stop the scan of the others.
				logger.error("check kmc task error.", e);
			}
		}
	}
	
	@Override
	public void finish(JSONObject root) {
		// Expects content.code to name a task held in taskList.
		JSONObject content = root.getJSONObject("content");
		logger.info("Receive KMC finish Json:" + root.toJSONString());
		AmrClientIdTask amrClientIdTask = taskList.get(content.getString("code"));
		if(amrClientIdTask == null){
			// An unknown or already finished code throws with code -100000 and changes nothing.
			throw new InheExceptionBase(-100000, "can not find task.");
		}
		//更新AmrClientIdTask
		amrClientIdTask.setExecingFlag("0");
		// The task is saved with status "6" and flag "0" after leaving taskList, so check no
		// longer sees it.
		amrClientIdTask.setStatus("6");
		taskList.remove(amrClientIdTask.getCode());
		this.amrClientIdTaskMapper.updateByPrimaryKeySelective(amrClientIdTask);
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		// Loads the tasks once at startup; check has nothing to send until this has run.
		init();
	}
}
