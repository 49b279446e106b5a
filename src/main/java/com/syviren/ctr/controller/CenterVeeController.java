/*
 * Receives single edited readings at GET /api/vee/edit and republishes each as a signed $0112
 * message on RocketMQ topic ws_node. The incoming data_type picks the destination: 09 or 10 go to
 * sendToDal, 05 goes to sendToStore, and anything else is refused without sending. Each sender
 * recomputes the datatype it forwards from the field name by testing it against the static field
 * arrays with AmiUtil.contains, and normalises the time through formatDate. Send failures surface
 * as InheExceptionBase, which edit turns into an error result.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.utils.AmiUtil;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/vee")
public class CenterVeeController {

	private static final Logger logger = LoggerFactory.getLogger(CenterVeeController.class);

	// 正向有功日冻结field
	private static String[] DAYFFA = { "0303[0-8]002" };
	// 反向有功日冻结field
	private static String[] DAYFRA = { "0304[0-8]002" };
	// 正向无功日冻结field
	private static String[] DAYFFR = { "0305[0-8]002" };
	// 反向无功日冻结field
	private static String[] DAYFRR = { "0306[0-8]002" };
	// 正向有功日冻结VEE field
	private static String[] DAYUFA = { "0303[0-8]012" };
	// 反向有功日冻结VEE field
	private static String[] DAYURA = { "0304[0-8]012" };
	// 正向无功日冻结VEE field
	private static String[] DAYUFR = { "0305[0-8]012" };
	// 反向无功日冻结VEE field
	private static String[] DAYURR = { "0306[0-8]012" };

	// 正向有功月冻结field
	private static String[] MONFFA = { "0303[0-8]102" };
	// 反向有功月冻结field
	private static String[] MONFRA = { "0304[0-8]102" };
	// 正向无功月冻结field
	private static String[] MONFFR = { "0305[0-8]102" };
	// 反向无功月冻结field
	private static String[] MONFRR = { "0306[0-8]102" };
	// 正向有功月冻结VEE field
	private static String[] MONUFA = { "0303[0-8]112" };
	// 反向有功月冻结VEE field
	private static String[] MONURA = { "0304[0-8]112" };
	// 正向无功月冻结VEE field
	private static String[] MONUFR = { "0305[0-8]112" };
	// 反向无功月冻结VEE field
	private static String[] MONURR = { "0306[0-8]112" };

	// 抄表日冻结
	private static String[] DAYFREE = { "0300[0-8]002" };
	// 月冻结
	private static String[] MONFREE = { "0300[0-8]102" };
	// 日冻结VEE
	private static String[] DAYVEE = { "VEE[0-8]0012" };
	// 月冻结VEE
	private static String[] MONVEE = { "VEE[0-8]0112" };

	/**
	 * The value of spring.application.name is placed in the source key of both message kinds.
	 */
	@Value("${spring.application.name}")
	private String source;

	/**
	 * Both senders use this producer; every message goes to topic ws_node, with a tag naming the
	 * receiver.
	 */
	@Autowired
	ProducerNode producerNode;

	/**
	 * center -> ctr | vee 冻结分发 1:datatype 为09（VEE日冻结）
	 * 10（VEE月冻结）的,Ctr直接推送至Dal 2:datatype 为05的冻结,Ctr推送至Store
	 * 
	 * @param data_type
	 * @param data_time
	 * @param device_code
	 * @param field_name
	 * @param value
	 * @return
	 */
	@GetMapping(value = "/edit")
	public ResultInfo edit(String data_type, String data_time, String device_code, String field_name, String value) {
		// All five parameters are logged before any check, so rejected calls also leave a trace.
		logger.info("receive vee edit:" + data_type + "," + data_time + "," + device_code + "," + field_name + ","
				+ value);
		ResultInfo resultInfo = null;
		try {
			// A null data_type throws here and ends in the generic catch with code -10000.
			if (data_type.equals("09") || data_type.equals("10")) {
				sendToDal(data_type, data_time, device_code, field_name, value);
				resultInfo = new ResultInfo(true);
			} else if (data_type.equals("05")) {
				sendToStore(data_type, data_time, device_code, field_name, value);
				resultInfo = new ResultInfo(true);
			} else {
				// Unknown types get an error result and nothing is sent.
				resultInfo = new ResultInfo(-10000, "not correct data_type,ignore");
			}
		} catch (InheExceptionBase inheEx) {
			// Failures from either sender arrive here and always carry code -10000, because both
			// senders rethrow them as a fresh InheExceptionBase.
			resultInfo = new ResultInfo(inheEx.getErrorCode(), inheEx.getMessage());
			logger.error("", inheEx);
		} catch (Exception ex) {
			resultInfo = new ResultInfo(-10000, ex.getMessage());
			logger.error("", ex);
		}
		return resultInfo;
	}

	public void sendToStore(String data_type, String data_time, String device_code, String field_name, String value) {
		try {
			// 组装请求参数
			JSONObject content = new JSONObject();
			content.put("device_id", device_code);
			String dt = null;
			String field = field_name;
			// The first matching group wins. Day readings and DAYFREE give 4, their VEE
			// counterparts give 5, month readings and MONFREE give 6, and month VEE gives 7; a
			// field that matches no group is rejected before anything is sent.
			if (AmiUtil.contains(DAYFFA, field) || AmiUtil.contains(DAYFRA, field) || AmiUtil.contains(DAYFFR, field)
					|| AmiUtil.contains(DAYFRR, field) || AmiUtil.contains(DAYFREE, field)) {
				dt = "4";
			} else if (AmiUtil.contains(DAYUFA, field) || AmiUtil.contains(DAYURA, field)
					|| AmiUtil.contains(DAYUFR, field) || AmiUtil.contains(DAYURR, field)) {
				dt = "5";
			} else if (AmiUtil.contains(MONFFA, field) || AmiUtil.contains(MONFRA, field)
					|| AmiUtil.contains(MONFFR, field) || AmiUtil.contains(MONFRR, field)
					|| AmiUtil.contains(MONFREE, field)) {
				dt = "6";
			} else if (AmiUtil.contains(MONUFA, field) || AmiUtil.contains(MONURA, field)
					|| AmiUtil.contains(MONUFR, field) || AmiUtil.contains(MONURR, field)) {
				dt = "7";
			} else {
				logger.info("send to store field error:" + field);
				throw new InheExceptionBase(-10000, "send to store field error:" + field);
			}
			content.put("datatype", dt);
			// dayNum 0 keeps the date as given and only changes its format.
			content.put("time", formatDate(data_time, 0));
			content.put("cmd", field_name);
			content.put("result", value);
			// 包装至mq推送json
			JSONObject rootJson = new JSONObject();
			rootJson.put("cmd", "$0112");
			rootJson.put("sort", "2");
			rootJson.put("type", "0");
			rootJson.put("source", source);
			rootJson.put("content", content);
			rootJson.put("timestamp", System.currentTimeMillis());
			rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
			// The tag is inhe-ami-store here and inhe-ami-dal in sendToDal, both on the same
			// ws_node topic.
			Message msg_obj = new Message("ws_node", "inhe-ami-store", CodeUtil.getMqCode(), rootJson.toString().getBytes());
			SendResult result = producerNode.send(msg_obj);
			if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
				logger.info("ctr -> store 0112 success: " + rootJson.toJSONString());
			} else {
				throw new InheExceptionBase(-10000, "ctr -> store 0112 fail.");
			}
		} catch (Exception ex) {
			logger.error("ctr -> store 0112 fail.", ex);
			throw new InheExceptionBase(-10000, ex.getMessage());
		}
	}

	/**
	 * Follows the same flow as sendToStore, with type 2 instead of 0 in the envelope. The
	 * data_type argument is never read: datatype comes from the field alone, so DAYVEE fields go
	 * out as 09 and MONVEE fields as 10, even when edit was called with the other code.
	 */
	public void sendToDal(String data_type, String data_time, String device_code, String field_name, String value) {
		try {
			// 组装请求参数
			JSONObject content = new JSONObject();
			content.put("device_id", device_code);
			// 虚拟类型转换
			String dt = null;
			String field = field_name;
			if (AmiUtil.contains(DAYVEE, field)) {
				dt = "09";
			} else if (AmiUtil.contains(MONVEE, field)) {
				dt = "10";
			} else {
				logger.info("send to dal field error:" + field);
				throw new InheExceptionBase(-10000, "send to dal field error:" + field);
			}
			content.put("datatype", dt);
			content.put("time", formatDate(data_time, 0));
			content.put("cmd", field);
			content.put("result", value);
			// 包装至mq推送json
			JSONObject rootJson = new JSONObject();
			rootJson.put("cmd", "$0112");
			rootJson.put("sort", "2");
			rootJson.put("type", "2");
			rootJson.put("source", source);
			rootJson.put("content", content);
			rootJson.put("timestamp", System.currentTimeMillis());
			rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
			Message msg_obj = new Message("ws_node", "inhe-ami-dal", CodeUtil.getMqCode(), rootJson.toString().getBytes());
			SendResult result = producerNode.send(msg_obj);
			if (result.getSendStatus().equals(SendStatus.SEND_OK)) {
				logger.info("send to dal:" + rootJson.toJSONString());
			} else {
				throw new InheExceptionBase(-10000, "send 0112 fail.");
			}
		} catch (Exception ex) {
			logger.error("send 0112 fail.", ex);
			throw new InheExceptionBase(-10000, ex.getMessage());
		}
	}

	/**
	 * Reformats a compact timestamp as yyyy-MM-dd HH:mm:ss after adding dayNum days. Values longer
	 * than 13 characters are parsed as yyyyMMddHHmmss and values of exactly 8 characters as
	 * yyyyMMdd; any other length is not parsed, so the current time is formatted instead. A null
	 * input throws.
	 */
	private String formatDate(String beginDate, int dayNum) throws Exception {
		Calendar cal = Calendar.getInstance();
		if (beginDate.length() > 13)
			cal.setTime(DateUtil.stringToDate(beginDate, "yyyyMMddHHmmss"));
		else if (beginDate.length() == 8)
			cal.setTime(DateUtil.stringToDate(beginDate, "yyyyMMdd"));
		// Calendar.add rolls month and year as needed, so adding 1 to the last day of a month
		// yields the first day of the next.
		cal.add(Calendar.DATE, dayNum);// 添加天数
		// A fresh SimpleDateFormat on each call means no non-thread-safe instance is shared across
		// requests.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(cal.getTime());
	}

}
