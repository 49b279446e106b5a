/*
 * Accepts a prepayment token request as JSON, delivers its tokens to the device named by its
 * serial number, and replies with the same JSON rewritten. sendToken parses the body, checks
 * endDeviceControls and prepaymentTokens, joins the tokens with "|", and looks the device up
 * through amrDeviceMapper. If every check passes it calls exec. exec Base64-encodes the joined
 * tokens and sends them in a GET to the inhe-ami-center service, and throws InheExceptionBase when
 * delivery is not confirmed. The reply moves endDeviceControls under endDeviceEvent and sets a
 * control type, code and reason that separate success from each failure.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.result.ResultInfo;
import com.syviren.dao.AmDeviceMapper;
import com.syviren.model.AmDevice;
import com.syviren.utils.DateUtil;

import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/t/qa.ele.nawec/mdm/1.0.1/")
public class OucTokenController {
	private final Logger logger = LoggerFactory.getLogger(OucTokenController.class);
	// 注入RestTemplate类
	@Autowired
	private RestTemplate restTemplate;
	/**
	 * Used only by sendToken, to turn the request's serialNumber into a device record that holds
	 * the address and IP passed to exec.
	 */
	@Autowired
	AmDeviceMapper amrDeviceMapper;
	/**
	 * @return 创建restTemplate实例
	 */
	@Bean
	@LoadBalanced
	static RestTemplate restTemplate(RestTemplateBuilder builder) {
		return builder.build();
	}

	@PostMapping("/sendToken")
	public String sendToken(@RequestBody String jsonData) {
		logger.info("R - " + jsonData);
		String errCode = "";
		JSONObject oucInfo = JSON.parseObject(jsonData);
		// The reply echoes the request's id under correlationId, and each branch below sets it
		// again.
		oucInfo.put("correlationId", oucInfo.getString("messageId"));
		JSONArray content = new JSONArray();
		String reason = "";
		// indexOf returns -1 when the body has no "[", so prepaymentTokens is read as one string.
		// Any "[" after the first character, in any field, selects the array path. For example,
		// "prepaymentTokens":"111" gives one token, and "prepaymentTokens":["111","222"] gives
		// two.
		if (jsonData.indexOf("[") <= 0) {
			JSONObject content1 = oucInfo.getJSONObject("endDeviceControls");
			// Setting errCode "2" and a reason records a parameter error without stopping, so a
			// reply is still built.
			if (content1 == null || content1.getString("prepaymentTokens") == null) {
				errCode = "2";
				reason = "Param error - no prepaymentTokens";
			}

			content.add(content1 == null ? null : content1.getString("prepaymentTokens"));
		} else {
			if (oucInfo.getJSONObject("endDeviceControls") != null) {
				content = oucInfo.getJSONObject("endDeviceControls").getJSONArray("prepaymentTokens");
			} else {
				errCode = "2";
				reason = "Param error - no endDeviceControls";
			}

			// getJSONArray returns null for a missing key. A null content then throws in the loop
			// below, where the error is caught and logged and tokens stays empty.
			if (content == null) {
				errCode = "2";
				reason = "Param error - prepaymentTokens empty";
			}
		}
		String tokens = "";
		try {
			// Joins the tokens in order, so ["111","222"] becomes "111|222".
			for (int i = 0; i < content.size(); i++) {
				String temp = content.getString(i);
				// 用"|"作为分隔符
				tokens = tokens.isEmpty() ? temp : tokens + "|" + temp;
			}
		} catch (Exception e) {
			logger.error("ctr process sendToken fail." + jsonData, e);
		}
		String deviceNum = null;
		if (oucInfo.getJSONObject("endDeviceControls") != null) {
			deviceNum = oucInfo.getJSONObject("endDeviceControls").getString("serialNumber");
		} else {
			// 协调单缺少EndDeviceControls节点
			errCode = "2";
			reason = "Param error - no endDeviceControls";
		}
		AmDevice device = null;
		// The database is queried only for a non-empty serial number with no parameter error
		// recorded. Otherwise device stays null and the failure branch is taken.
		if (deviceNum != null && !deviceNum.equals("") && errCode.equals("")) {
			device = amrDeviceMapper.selectByDeviceNum(deviceNum);
		}
		String other = "Ouc";
		String mac = "";
		// other, mac and module_type are all non-null, so exec appends each one as a query
		// parameter.
		String module_type="001";
		try {
			if (device != null && errCode.equals("") && !tokens.equals("")) {
				// If the center does not confirm delivery, this throws InheExceptionBase, which
				// skips the success reply and lands in the first catch below.
				exec(device.getDeviceAddress(), "01220702W", tokens, other, "Ouc", device.getIp(), mac,module_type);
				oucInfo.put("correlationId", oucInfo.getString("messageId"));
				oucInfo.remove("asyncReplyFlag");
				// 创建响应报文的EndDeviceEvent节点
				JSONObject result = oucInfo.getJSONObject("endDeviceControls");
				oucInfo.remove("units");
				oucInfo.remove("prepaymentTokens");
				oucInfo.remove("ratedpower");
				// Here a missing field becomes the text "null", while the failure branch stores a
				// Java null.
				result.put("endDevice", oucInfo.getJSONObject("endDeviceControls").getString("endDevice") == null ? "null"
						: oucInfo.getJSONObject("endDeviceControls").getString("endDevice"));
				result.put("usagePoint",
						oucInfo.getJSONObject("endDeviceControls").getString("usagePoint") == null ? "null"
								: oucInfo.getJSONObject("endDeviceControls").getString("usagePoint"));
				result.put("ratedPower",
						oucInfo.getJSONObject("endDeviceControls").getString("ratedPower") == null ? "null"
								: oucInfo.getJSONObject("endDeviceControls").getString("ratedPower"));
				// The success reply takes the request's timestamp, while the failure branch uses
				// the current time.
				result.put("createdDateTime", oucInfo.getString("timestamp"));
				result.remove("prepaymentTokens");
				result.put("endDeviceControlType", "3.0.0.992");
				result.put("code", "");
				result.put("reason", "OK");
				oucInfo.remove("endDeviceControls");
				oucInfo.put("endDeviceEvent", result);
			} else {
				oucInfo.put("correlationId", oucInfo.getString("messageId"));
				oucInfo.remove("asyncReplyFlag");
				// Adds an empty endDeviceControls when the request lacked one, so result is not
				// null here.
				oucInfo.putIfAbsent("endDeviceControls", new JSONObject());
				JSONObject result = oucInfo.getJSONObject("endDeviceControls");
				oucInfo.remove("units");
				oucInfo.remove("prepaymentTokens");
				oucInfo.remove("ratedpower");
				result.put("endDevice", oucInfo.getJSONObject("endDeviceControls").getString("endDevice"));
				result.put("usagePoint", oucInfo.getJSONObject("endDeviceControls").getString("usagePoint"));
				result.put("ratedPower", oucInfo.getJSONObject("endDeviceControls").getString("ratedPower"));
				result.put("createdDateTime", DateUtil.dateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss"));
				result.remove("prepaymentTokens");
				result.put("endDeviceControlType", "3.0.0.993");
				// Code "2" marks a parameter error found above. Code "1" covers an unknown device
				// or an empty token list.
				if (!errCode.equals("")) {
					result.put("code", errCode);
				} else {
					result.put("code", "1");
				}
				if (!reason.equals("")) {
					result.put("reason", reason);
				} else {
					result.put("reason", "serialNumber do not exist");
				}
				oucInfo.remove("endDeviceControls");
				oucInfo.put("endDeviceEvent", result);
			}
		} catch (InheExceptionBase e) {
			oucInfo.remove("asyncReplyFlag");
			JSONObject result = oucInfo.getJSONObject("endDeviceControls");
			oucInfo.remove("units");
			oucInfo.remove("prepaymentTokens");
			oucInfo.remove("ratedpower");
			result.put("createdDateTime", oucInfo.getString("correlationId"));
			result.put("code", "2");
			result.put("reason", "serialNumber do not exist");
			result.put("endDevice", oucInfo.getJSONObject("endDeviceControls").getString("endDevice"));
			result.put("usagePoint", oucInfo.getJSONObject("endDeviceControls").getString("usagePoint"));
			result.put("ratedPower", oucInfo.getJSONObject("endDeviceControls").getString("ratedPower"));
			result.remove("prepaymentTokens");
			result.put("endDeviceControlType", "3.0.0.993");
			oucInfo.remove("endDeviceControls");
			oucInfo.put("endDeviceEvent", result);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The reply is the request object after the edits above, serialized back to JSON.
		return oucInfo.toString();
	}

	/**
	 * The MIME encoder splits its output into lines of at most 76 characters, separated by CRLF.
	 */
	public static String encode(byte[] bstr) {
		return Base64.getMimeEncoder().encodeToString(bstr);
	}

	/**
	 * Returns null, after printing the error, when the input is not valid Base64.
	 */
	public static byte[] decode(String str) {
		byte[] bt = null;
		try {
			Base64.Decoder decoder = Base64.getMimeDecoder();
			bt = decoder.decode(str);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return bt;
	}

	/**
	 * Sends one write for device address dev through inhe-ami-center and returns the sent
	 * parameters as text. RestTemplate fills each {name} in the URL from the map and URL-encodes
	 * the values.
	 */
	public String exec(String dev, String field, String value, String other, String operator, String ip, String mac,
			String module_type) {
		ResultInfo resultInfo = null;
		String url = "http://inhe-ami-center/api/real/rest/exec?dev={dev}&field={field}&value={value}&operator={operator}&ip={ip}";
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("dev", dev);
			map.put("field", field);
			// The value is sent Base64-encoded, with its bytes taken in the platform's default
			// charset.
			map.put("value", encode(value.getBytes()));
			map.put("operator", operator);
			map.put("ip", ip);
			// Optional parameters are appended only when non-null, so the URL template and the map
			// always hold the same keys.
			if (other != null) {
				url += "&other={other}";
				map.put("other", other);
			}
			if (mac != null) {
				url += "&mac={mac}";
				map.put("mac", mac);
			}
			if (module_type != null) {
				url += "&module_type={module_type}";
				map.put("module_type", module_type);
			}
			logger.info(url + " " + map.toString());
			resultInfo = restTemplate.getForObject(url, ResultInfo.class, map);
		} catch (InheExceptionBase e) {
			resultInfo = new ResultInfo(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			resultInfo = new ResultInfo(-10000, e.getMessage());
			e.printStackTrace();
		}
		// Both a caught exception and a false state become an InheExceptionBase that carries the
		// parameters. sendToken relies on this to choose its error reply.
		if (resultInfo == null || !resultInfo.isState()) {
			throw new InheExceptionBase(-10000, "token not delivered. " + map.toString());
		}
		return map.toString();
	}
}
