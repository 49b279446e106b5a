/*
 * Exposes read and control endpoints under /api as an authenticated pass-through. Each handler
 * first runs checkAllow on the Authorization header. If the check fails, it returns a fixed
 * FAILED/7.4 JSON body without contacting anything else. Otherwise it copies its query parameters
 * into a map, expands them into the same path on the upstream host with the shared RestTemplate,
 * and returns the upstream response body unchanged as a String. If the forward fails, the error is
 * logged and the exception message is returned instead. The handlers keep no mutable state of
 * their own beyond the two injected clients.
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping(value = "/api")
public class DeaSearchController {
    private static final Logger logger = LoggerFactory.getLogger(DeaSearchController.class);
    /**
     * Shared client for every forward. Each call blocks the request thread until the upstream
     * answers or fails, and how the bare host name in the URLs is resolved depends on how this
     * bean is configured.
     */
    @Autowired
    private RestTemplate restTemplate;


    /**
     * Read only by checkAllow, which looks up issued tokens stored under the HESTOKEN: prefix.
     */
    @Autowired
    private InheRedisTemplate redisTemplate;

    /**
     * 校验Bearer令牌是否存在于HESTOKEN:前缀的redis键值中
     */
    private Boolean checkAllow(String Authorization) {
        // String.replace removes every occurrence of "Bearer", not just a leading one, and trim
        // then drops the separating space. For example, "Bearer abc123" becomes "abc123", while a
        // header without the word is compared as-is after trimming.
        Authorization = Authorization.replace("Bearer", "").trim();
        Boolean allow = false;
        // Lists the keys for the prefix and then reads each value in turn, so one check costs one
        // key listing plus up to one value read per stored token. An empty key set leaves allow
        // false, and the request is refused.
        Set<String> list = redisTemplate.getStringKeys("HESTOKEN:");
        for (String value : list) {

            // Compares the token with the stored value, not the key, exactly and case-sensitively.
            // A key whose value is null simply does not match, and the loop stops at the first
            // match.
            if (Authorization.equals(redisTemplate.getValue(value))) {
                allow = true;
                break;
            }
        }
        return allow;
    }

    /**
     * @param meter 表号
     * @param branch 店号
     * @param model 用电类型
     */
    @GetMapping("/readings/monthlyBilling")
    public String monthlyBilling(String meter, String branch, String model, @RequestHeader("Authorization") String Authorization) {


        // The three query parameters bind by name and are optional, so any the caller omits arrive
        // as null and are forwarded that way. The Authorization header is required, and Spring
        // rejects a request without it before this method runs.
        JSONObject body = new JSONObject();
        // Refusal response used by every handler here: Result FAILED with Code 7.4. Because the
        // method only returns a String, this goes out with the normal success status.
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }


        // Stays null only if getForObject returns null, for example when the upstream reply has no
        // body; the client then receives an empty response.
        String result = null;
        try {
            // Each {name} placeholder is filled from the map entry with the same key, so the keys
            // below must match the placeholders exactly. A placeholder with no key makes expansion
            // throw, and that error comes back through the generic catch.
            String url = "http://inhe-ami-tp/api/readings/monthlyBilling?meter={meter}&branch={branch}&model={model}";
            Map<String, String> map = new HashMap<>();
            map.put("meter", meter);
            map.put("branch",branch);
            map.put("model", model);
            // A 2xx reply body is passed through untouched. With the default error handling, a 4xx
            // or 5xx reply makes getForObject throw, and its message replaces the body.
            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }

    /**
     * Same gate-and-forward flow as monthlyBilling, but with a month range. monthStart and
     * monthEnd are neither parsed nor checked for order here; they go out as the raw strings
     * received.
     */
    @GetMapping("/readings/billingPerMonth")
    public String billingPerMonth(String meter, String monthStart, String monthEnd, String branch, String model, @RequestHeader("Authorization") String Authorization) {
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/readings/billingPerMonth?meter={meter}&monthStart={monthStart}&monthEnd={monthEnd}&branch={branch}&model={model}";
            Map<String, String> map = new HashMap<>();
            map.put("meter", meter);
            map.put("monthStart", monthStart);
            map.put("monthEnd", monthEnd);
            map.put("branch",branch);
            map.put("model", model);
            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }

    /**
     * Forwards the same meter, branch and model triple as monthlyBilling, but to the lastRead
     * path.
     */
    @GetMapping("/readings/lastRead")
    public String lastRead(String meter, String branch, String model, @RequestHeader("Authorization") String Authorization) {
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/readings/lastRead?meter={meter}&branch={branch}&model={model}";
            Map<String, String> map = new HashMap<>();
            map.put("meter", meter);
            map.put("branch",branch);
            map.put("model",model);
            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }

    /**
     * The path prefix here is /reads, not /readings. StartDate and FinishDate bind only from query
     * parameters spelled with exactly that capitalisation and are forwarded under the same names.
     */
    @GetMapping("/reads/profileCargaN")
    public String profileCargaN(String meter, String profile, String StartDate, String FinishDate, @RequestHeader("Authorization") String Authorization) {
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/reads/profileCargaN?meter={meter}&profile={profile}&StartDate={StartDate}&FinishDate={FinishDate}";
            // A map of Object values works the same as the String maps in the other handlers,
            // because each value is turned into text when the template is expanded.
            Map<String, Object> map = new HashMap<>();
            map.put("meter", meter);
            map.put("profile", profile);
            map.put("StartDate",StartDate);
            map.put("FinishDate",FinishDate);
            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }

    /**
     * Takes no query parameters and uses the overload without URI variables, so the URL is
     * requested exactly as written.
     */
    @GetMapping("/obis")
    public String obis(@RequestHeader("Authorization") String Authorization) {
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/obis";

            result = restTemplate.getForObject(url, String.class);
        } catch (InheExceptionBase e) {
            logger.error("", e);
            result = e.getMessage();
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }


    /**
     * 验证表是否存在
     */
    @GetMapping("/meter/exists")
    public String meterExists(String meter, @RequestHeader("Authorization") String Authorization) {
        // The single meter value is forwarded unchanged. Whether the meter exists is decided
        // entirely upstream, and the reply is returned without inspection.
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/meter/exists?meter={meter}";
            Map<String, Object> map = new HashMap<>();
            map.put("meter", meter);
            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }


    /**
     * 改变表状态
     */
    @GetMapping("/meter/meterStatus")
    public String meterStatus(String meter, String status, @RequestHeader("Authorization") String Authorization) {

        // Changes a meter's state upstream but is still mapped as a GET. status is passed through
        // as an unparsed string, under the same token gate as the read endpoints.
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/meter/meterStatus?meter={meter}&status={status}";
            Map<String, Object> map = new HashMap<>();
            map.put("meter", meter);
            map.put("status", status);
            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }


    /**
     * 验证表是否在线
     */
    @GetMapping("/meter/online")
    public String meterOnline(String meter, @RequestHeader("Authorization") String Authorization) {

        // Forwards only the meter; the online state comes entirely from the upstream reply.
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/meter/online?meter={meter}";
            Map<String, Object> map = new HashMap<>();
            map.put("meter", meter);
            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }

    /**
     * 根据客户编号获取智能表相关信息
     */
    @GetMapping("/meters")
    public String meters(String customer, @RequestHeader("Authorization") String Authorization) {

        // customer is optional here, so an absent value is forwarded as null. In hubs, the same
        // query name is required.
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/meters?customer={customer}";
            Map<String, Object> map = new HashMap<>();
            map.put("customer", customer);
            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }


    /**
     * 根据电表编号获取数据
     */
    @GetMapping("/meter/readDataSIM")
    public String readDataSIM(String meter, @RequestHeader("Authorization") String Authorization) {

        // Same single-parameter forward as meterExists, but to the readDataSIM path.
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/meter/readDataSIM?meter={meter}";
            Map<String, Object> map = new HashMap<>();
            map.put("meter", meter);
            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }

    /**
     * 根据meter和开始日期,结束日期获取状态变更信息
     */
    @GetMapping("/meter/statusTasks")
    public String statusTasks(String meter, String periodFrom, String periodTo, @RequestHeader("Authorization") String Authorization) {

        // periodFrom and periodTo go out as text under their own names; the range is not parsed or
        // validated here.
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/meter/statusTasks?meter={meter}&periodFrom={periodFrom}&periodTo={periodTo}";
            Map<String, Object> map = new HashMap<>();
            map.put("meter", meter);
            map.put("periodFrom", periodFrom);
            map.put("periodTo", periodTo);
            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }


    @GetMapping("/events")
    public String events(String meter, String StartDate, String FinishDate, @RequestHeader("Authorization") String Authorization) {

        // Uses the same StartDate and FinishDate names as profileCargaN and eventsSearch, combined
        // with a meter filter.
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/events?meter={meter}&StartDate={StartDate}&FinishDate={FinishDate}";
            Map<String, String> map = new HashMap<>();
            map.put("meter", meter);
            map.put("StartDate", StartDate);
            map.put("FinishDate", FinishDate);

            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }

    @GetMapping("/events/search")
    public String eventsSearch(Integer event, String StartDate, String FinishDate, @RequestHeader("Authorization") String Authorization) {

        // event binds as an Integer, so a non-numeric value fails conversion before this method
        // runs, and an absent one arrives as null. The number becomes text again during expansion;
        // for example, event=12 is forwarded as event=12.
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/events/search?event={event}&StartDate={StartDate}&FinishDate={FinishDate}";
            Map<String, Object> map = new HashMap<>();
            map.put("event", event);
            map.put("StartDate", StartDate);
            map.put("FinishDate", FinishDate);

            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }

    @GetMapping("/listEvents")
    public String listEvents(@RequestHeader("Authorization") String Authorization) {
        // Like obis, forwards without any parameters.
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/listEvents";

            result = restTemplate.getForObject(url, String.class);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }

        return result;
    }


    @GetMapping("/hubs")
    public String hubs(@RequestParam("customer") String branchCode, @RequestHeader("Authorization") String Authorization) {
        // The query parameter is named customer but is held in branchCode. @RequestParam makes it
        // required, so a request without customer is rejected before this runs, and the value goes
        // back out under the customer key.
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/hubs?customer={customer}";
            Map<String, String> map = new HashMap<>();
            map.put("customer", branchCode);
            result = restTemplate.getForObject(url, String.class, map);

        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }
        return result;

    }


    @GetMapping("/hub/meters")
    public String hubMeters(String concentrator, @RequestHeader("Authorization") String Authorization) {
        // concentrator is optional and is the only key in the map.
        JSONObject body = new JSONObject();
        if (!checkAllow(Authorization)) {
            body.put("Result", "FAILED");
            body.put("Code", "7.4");
            return body.toJSONString();
        }

        String result = null;
        try {
            String url = "http://inhe-ami-tp/api/hub/meters?concentrator={concentrator}";
            Map<String, String> map = new HashMap<>();
            map.put("concentrator", concentrator);
            result = restTemplate.getForObject(url, String.class, map);
        } catch (InheExceptionBase e) {
            result = e.getMessage();
            logger.error("", e);
        } catch (Exception e) {
            result = e.getMessage();
            logger.error("", e);
        }
        return result;
    }
}
