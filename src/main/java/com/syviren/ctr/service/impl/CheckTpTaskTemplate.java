/*
 * Keeps an in-memory pool of TP tasks keyed by task code and sends due ones as $0902 messages to
 * the inhe-ami-tp tag of the ws_node topic over RocketMQ. At startup, run calls init, which resets
 * the executing flag in the database and reloads the pool row by row from the selectExecutingByWS
 * query with the argument TP. Each check pass marks a due task Y and sends it. On SEND_OK,
 * finishEx advances the task's sequence number and next run time, clears the flag and writes the
 * task back. operation sends a one-off $0902 built from caller parameters without touching the
 * pool.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AaTaskMapper;
import com.syviren.ctr.service.ICheck;
import com.syviren.model.AaTask;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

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
public class CheckTpTaskTemplate implements ICheck, ApplicationRunner {
    private final Logger logger = LoggerFactory.getLogger(CheckTpTaskTemplate.class);
    @Autowired
    AaTaskMapper aaTaskMapper;
    @Autowired
    ProducerNode producerNode;
    @Autowired
	SqlSessionTemplate template;
    /**
     * Tasks keyed by code; check and finishEx change these same objects in place, so the pool runs
     * ahead of the database until updateByPrimaryKeySelective is called.
     */
    private final ConcurrentHashMap<String, AaTask> taskList = new ConcurrentHashMap<String, AaTask>();
    @Override
    public void init(){
        // 重新读取数据
        taskList.clear();
        // Runs before the select so that tasks left marked as executing become eligible again; a
        // task loaded with execing Y would be skipped by every check.
        aaTaskMapper.initExecuting();// 将所有task 中execing置为N
        template.select("com.syviren.ctr.dao.AaTaskMapper.selectExecutingByWS", "TP",new ResultHandler<Object>(){

			@Override
			public void handleResult(ResultContext<?> context) {
				try{
					AaTask aaTask = (AaTask)context.getResultObject();
					// putIfAbsent keeps the first row for a code; a later row with the same code
					// is ignored.
					taskList.putIfAbsent(aaTask.getCode(),aaTask);
				}
				catch (Exception e) {
                    // A row that fails to cast or load is logged and skipped, and the select goes
                    // on with the next row.
                    logger.error("ctr init tp task error.", e);
				}
			}
        	
        });
    }

    /**
     * content carries only the caller's code, and type comes from the caller; exceptions from send
     * reach the caller, and a status other than SEND_OK is neither logged nor retried.
     */
    @Override
    public void operation(JSONObject params) throws Exception  {
        JSONObject json = new JSONObject();
        json.put("code", params.getString("code"));
        JSONObject root = new JSONObject();
        root.put("cmd","$0902");
        root.put("type", params.getString("type"));
        root.put("content", json);
        root.put("timestamp",System.currentTimeMillis());
        // The MD5 hex is taken of the JSON text before sign is added, so it covers cmd, type,
        // content and timestamp.
        root.put("sign", DigestUtils.md5Hex(root.toString()));
        Message msg_obj = new Message("ws_node","inhe-ami-tp", CodeUtil.getMqCode(), root.toString().getBytes());

        SendResult result = producerNode.send(msg_obj);
        if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
            logger.info("ctr->tp-0902 success. "+root.toString());
        }

    }

    /**
     * Synchronized so that concurrent calls of check run one after another instead of interleaving
     * over the same tasks.
     */
    public synchronized void check() {
        // 扫描并发送任务
        JSONObject json = new JSONObject();
        AaTask aaTask;
        // 遍历所有任务
        Iterator<Map.Entry<String, AaTask>> entrys = taskList.entrySet().iterator();
        while (entrys.hasNext()) {
        	try{
	            Map.Entry<String, AaTask> entry = entrys.next();
	            // A task is due when execing is N and nextTime is at or before now, e.g. nextTime
	            // 10:00:00 and a scan at 10:00:05.
	            aaTask = entry.getValue();
	            // 判断任务是否执行中，判断是否到达任务执行时间
	            if ("N".equals(aaTask.getExecing()) && aaTask.getNextTime().getTime() <= new Date().getTime()) {
	                // Setting Y before the send keeps later scans from picking the task up again;
	                // it returns to N on a send exception below, or in finishEx after SEND_OK.
	                aaTask.setExecing("Y");// 执行中
	                json.put("description", aaTask.getDescription());
	                json.put("code", aaTask.getCode());
	                json.put("cycle", aaTask.getCycle());
	                json.put("cycleType", aaTask.getCycleType());
	                json.put("params", aaTask.getParams());
	            } else {
	                continue;
	            }
	            JSONObject root = new JSONObject();
	            root.put("cmd","$0902");
	            // Scheduled sends always use type 0, while operation takes the type from its
	            // caller.
	            root.put("type", "0");
	            root.put("content", json);
	            root.put("timestamp",System.currentTimeMillis());
	            root.put("sign", DigestUtils.md5Hex(root.toString()));
	            Message msg_obj = new Message("ws_node","inhe-ami-tp", CodeUtil.getMqCode(), root.toString().getBytes());
	            SendResult result;
	            try {
	                result = producerNode.send(msg_obj);
	            } catch (Exception e) {
	                aaTask.setExecing("N");// not sent: the next scan sends it again
	                // Rethrown to the outer catch, which logs it and moves on to the next task.
	                throw e;
	            }
	            // On any other status the task stays at Y and finishEx is not called, so check
	            // skips it while it remains in the pool.
	            if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
	                logger.info("ctr->tp-0902 success. "+root.toString());
	                finishEx(root);
	            }
	      } catch (Exception e) {
              // Errors are caught per task, so one failing task does not stop the rest of the
              // scan.
              logger.error("ctr check tp task error.", e);
	      }
        }
    }
    /**
     * Looks the task up again by the code in the sent content, then updates and saves that pooled
     * object.
     */
    private void finishEx(JSONObject root) {
        JSONObject json = root.getJSONObject("content");
        AaTask aaTask = taskList.get(json.getString("code"));
        if (aaTask == null) throw new InheExceptionBase(-100000, "can not find task.");
        // sn is a short, so the cast wraps 32767 + 1 to -32768.
        aaTask.setSn((short)(aaTask.getSn() + 1));
        // 计算下次任务执行时间
        Date nextTime = null;
        // A cycle of zero or less throws before execing is reset, so the task stays at Y and the
        // database row is not updated.
        if (aaTask.getCycle() > 0){
            // cycleType is stored as text and parsed as an int; a non-numeric value throws
            // NumberFormatException, with the same effect as a bad cycle.
            nextTime = DateUtil.getNextTime(aaTask.getBaseTime(), aaTask.getCycle(), Integer.parseInt(aaTask.getCycleType()) );
        }else{
            throw new InheExceptionBase(-100000, "read task cycle error.");
        }
        aaTask.setNextTime(nextTime);
        aaTask.setCdate(new Date());
        aaTask.setExecing("N");
        // 更新数据库
        aaTaskMapper.updateByPrimaryKeySelective(aaTask);

    }

    /**
     * Spring Boot calls this once after startup, which fills the pool from the database.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        init();
    }
}
