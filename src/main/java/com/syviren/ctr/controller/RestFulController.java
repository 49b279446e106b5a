/*
 * Issues access tokens to API clients and relays authorized form requests to a downstream service
 * as JSON. A client first posts credentials to the token endpoint, which checks them against a
 * dictionary row and caches a token in Redis under a "HESTOKEN:" key for two hours. Each relay
 * endpoint then passes its Authorization header to checkAllow, which scans those cached tokens for
 * an exact match. On a match, the endpoint copies its request parameters into a JSONObject, and
 * postToTp posts it and returns the downstream reply unchanged. Auth failures answer with code
 * "7.4" and local exceptions with "96.1".
 */
package com.syviren.ctr.controller;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.ctr.service.impl.CheckUpgrade;
import com.syviren.dao.SysDictionaryMapper;
import com.syviren.model.SysDictionary;
import com.syviren.utils.CodeUtil;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping(value = "/api/gedco")
public class RestFulController {
    @Autowired
    CheckUpgrade checkUpgrade;

    @Autowired
    private InheRedisTemplate redisTemplate;

    @Autowired
    SysDictionaryMapper sysDictionaryMapper;

    @Autowired
    private RestTemplate restTemplate;

    private static final Logger logger = LoggerFactory.getLogger(RestFulController.class);

    /**
     * A client passes only if a row for its client_id exists in table "TP_MDM_INTERFACE_USER", V2
     * is not "N", and V1 equals the other three values joined by "|". For example, secret "s",
     * grant type "g" and AppId "a" must match a V1 of "s|g|a". A missing row gives false. A null
     * parameter becomes the text "null" in the joined string.
     */
    private Boolean checkAuthorization(String client_id,String client_secret,String grant_type,String AppId){
        SysDictionary userInfo=sysDictionaryMapper.selectByTableAndCode("TP_MDM_INTERFACE_USER",client_id);
        if(userInfo==null||"N".equals(userInfo.getV2())){
            return false;
        }
        String tmpStr=client_secret+"|"+grant_type+"|"+AppId;
        return tmpStr.equals(userInfo.getV1());
    }

    /**
     * Returns a JSON string whose "Content" field is itself serialized JSON text, so clients must
     * parse twice. Success is reported through "Code" = "200 OK" and failures through "400",
     * inside the body rather than as the HTTP status.
     */
    @PostMapping("/token")
    private String token(String client_id,String client_secret,String grant_type,String AppId){
        String token = null;
        JSONObject body=new JSONObject();
        JSONObject content=new JSONObject();

        try {
            if(checkAuthorization(client_id, client_secret, grant_type, AppId)) {
                // The key holds all four credential values, so one credential set maps to one
                // cached token, and any change to one value yields a separate token.
                String comKey="HESTOKEN:"+client_id+"|"+client_secret+"|"+grant_type+"|"+AppId;
                token=redisTemplate.getValue(comKey);
                // A null result means no token was issued for this key or its two-hour TTL ran
                // out, so a new one is made.
                if(token==null) {
                    // The token is two session ids joined by "." and then Base64-encoded. Callers
                    // must send this encoded text exactly as the Authorization header.
                    String sToken=CodeUtil.getSessionId()+"."+CodeUtil.getSessionId();
                    byte[] encodeBase64 = Base64.encodeBase64(sToken.getBytes("UTF-8"));
                    token=new String(encodeBase64);
                    // Stores the token with a two-hour TTL. checkAllow only finds tokens that
                    // still exist, so expiry ends access.
                    redisTemplate.set(comKey,token,2L, TimeUnit.HOURS);
                } else {
                    // Reusing an existing token resets its TTL to a full two hours from this call,
                    // so an active client keeps the same token indefinitely.
                    redisTemplate.expire(comKey, 2L, TimeUnit.HOURS);
                }
                content.put("access_token",token);
                // 7200 seconds is the same two hours as the Redis TTL, so the advertised lifetime
                // matches the stored one.
                content.put("expires_in",7200);
                body.put("Code","200 OK");
                body.put("Content",content.toJSONString());
            } else{
                // Unknown, disabled or mismatched credentials all produce the same
                // "invalid_client" answer.
                content.put("error", "invalid_client");
                body.put("Code","400");
                body.put("Content",content.toJSONString());
            }
        }catch (Exception e){
            // Catches the checked exception from getBytes("UTF-8") and any Redis or mapper
            // failure, and returns the exception message as the error text.
            content.put("error", e.getMessage());
            body.put("Code","400");
            body.put("Content",content.toJSONString());
            e.printStackTrace();
        }

        return JSONObject.toJSONString(body);
    }

    // The header is accepted if it matches any token currently stored under HESTOKEN:
    private Boolean checkAllow(String Authorization){
        Boolean allow=false;
        // Every token key is listed and each value is fetched one by one, so the cost of a check
        // grows with the number of live tokens.
        Set<String> list = redisTemplate.getStringKeys("HESTOKEN:");
        for (String value : list) {
            // The whole header is compared to the stored value, so a prefix such as "Bearer "
            // stops a match. A key that expires between listing and reading yields null, which
            // never equals the header.
            if(Authorization.equals(redisTemplate.getValue(value))){
                allow=true;
                break;
            }
        }
        return allow;
    }

    /**
     * Template shared by the relay endpoints: check the token, build the body from form
     * parameters, forward, and map any exception to "96.1". Spring requires both headers, so a
     * request without them is rejected before this method runs.
     */
    @PostMapping("/UtilityConfig")
    public String UtilityConfig(String Verb,String Code,String Name,String ParentCode,String RegDate,
                                @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        // Rejected calls return before anything is forwarded or logged.
        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            // A new message id is generated for each forwarded call, so downstream sees a distinct
            // MessageId even for repeated identical requests.
            String aMessageId= CodeUtil.getSessionId();
            String url="http://inhe-ami-tp/api/gedco/UtilityConfig";
            // Parameters the caller did not send are null, and fastjson's default serialization
            // leaves null entries out of the output text.
            body.put("MessageId",aMessageId);
            body.put("Verb",Verb);
            body.put("Code",Code);
            body.put("Name",Name);
            body.put("ParentCode",ParentCode);
            body.put("RegDate",RegDate);
            body.put("ContentType",ContentType);
            // Unlike most relay endpoints, this one also copies both headers into the body.
            // postToTp strips Authorization only from its log line, not from what is sent.
            body.put("Authorization",Authorization);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            // Clearing drops the fields already added, so the failure reply holds only Result and
            // Code. RestTemplate raises on connection errors and 4xx/5xx replies, so those also
            // end here.
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same flow as UtilityConfig; the Content-Type and Authorization headers are required but not
     * placed in the forwarded body.
     */
    @PostMapping("/AreaConfig")
    public String AreaConfig(String Verb,String Code,String Name,String BranchCode,String VolLevel,String Status,
                                    String CommissioningDate,
                                @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            String aMessageId= CodeUtil.getSessionId();
            String url="http://inhe-ami-tp/api/gedco/AreaConfig";
            body.put("MessageId",aMessageId);
            body.put("Verb",Verb);
            body.put("Code",Code);
            body.put("Name",Name);
            body.put("BranchCode",BranchCode);
            body.put("VolLevel",VolLevel);
            body.put("Status",Status);
            body.put("CommissioningDate",CommissioningDate);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same token check and relay flow, forwarding the feeder line fields under their parameter
     * names.
     */
    @PostMapping("/FeederLineConfig")
    public String FeederLineConfig(String Verb,String Code,String Name,String BranchCode,String StationCode,
                             String Type,String VolLevel,String Current,String Status,String CommissioningDate,
                             @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            String aMessageId= CodeUtil.getSessionId();
            String url="http://inhe-ami-tp/api/gedco/FeederLineConfig";
            body.put("MessageId",aMessageId);
            body.put("Verb",Verb);
            body.put("Code",Code);
            body.put("Name",Name);
            body.put("BranchCode",BranchCode);
            body.put("StationCode",StationCode);
            body.put("Type",Type);
            body.put("VolLevel",VolLevel);
            body.put("Current",Current);
            body.put("Status",Status);
            body.put("CommissioningDate",CommissioningDate);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same flow; note that the downstream keys here are AccDate, RefId and RefType rather than
     * CommissioningDate.
     */
    @PostMapping("/TransformerAreaConfig")
    public String TransformerAreaConfig(String Verb,String Code,String Name,String BranchCode,String UtilityCode,String Status,
                                 String AccDate,String RefId,String RefType,
                                 @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            String aMessageId= CodeUtil.getSessionId();
            String url="http://inhe-ami-tp/api/gedco/TransformerAreaConfig";
            body.put("MessageId",aMessageId);
            body.put("Verb",Verb);
            body.put("Code",Code);
            body.put("Name",Name);
            body.put("BranchCode",BranchCode);
            body.put("UtilityCode",UtilityCode);
            body.put("Status",Status);
            body.put("AccDate",AccDate);
            body.put("RefId",RefId);
            body.put("RefType",RefType);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same flow, forwarding capacity, type and customer code along with the shared identification
     * fields.
     */
    @PostMapping("/TransformerConfig")
    public String TransformerConfig(String Verb,String Code,String Name,String BranchCode,String UtilityCode,
                                    String Capacity,String Type,String Status,String CstCode,String CommissioningDate,
                                    @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            String aMessageId= CodeUtil.getSessionId();
            String url="http://inhe-ami-tp/api/gedco/TransformerConfig";
            body.put("MessageId",aMessageId);
            body.put("Verb",Verb);
            body.put("Code",Code);
            body.put("Name",Name);
            body.put("BranchCode",BranchCode);
            body.put("UtilityCode",UtilityCode);
            body.put("Capacity",Capacity);
            body.put("Type",Type);
            body.put("Status",Status);
            body.put("CstCode",CstCode);
            body.put("CommissioningDate",CommissioningDate);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same flow, but the device is identified by mRID and serialNumber instead of Code and Name.
     */
    @PostMapping("/EndDeviceConfig")
    public String EndDeviceConfig(String Verb,String mRID,String serialNumber,String protocolType,String BranchCode,
                                  String TMCode,
                                  @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            String aMessageId= CodeUtil.getSessionId();
            String url="http://inhe-ami-tp/api/gedco/EndDeviceConfig";
            body.put("MessageId",aMessageId);
            body.put("Verb",Verb);
            body.put("mRID",mRID);
            body.put("serialNumber",serialNumber);
            body.put("protocolType",protocolType);
            body.put("BranchCode",BranchCode);
            body.put("TMCode",TMCode);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same flow, forwarding a transformer id and terminal number pair.
     */
    @PostMapping("/TransformerDateLinkageConfig")
    public String TransformerDateLinkageConfig(String Verb,String TransformerId,String TerminalNo,
                                               @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            String aMessageId= CodeUtil.getSessionId();
            String url="http://inhe-ami-tp/api/gedco/TransformerDateLinkageConfig";
            body.put("MessageId",aMessageId);
            body.put("Verb",Verb);
            body.put("TransformerId",TransformerId);
            body.put("TerminalNo",TerminalNo);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same flow with the widest customer field set, including contact, phone and email.
     */
    @PostMapping("/CustomerConfig")
    public String CustomerConfig(String Verb,String Code,String Name,String BranchCode,String Status,String AccDate,
                                 String RefType,String RefId,String Address,String Capacity,String VolLevel,
                                 String Contact,String Phone,String Email,
                                 @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            String aMessageId= CodeUtil.getSessionId();
            String url="http://inhe-ami-tp/api/gedco/CustomerConfig";
            body.put("MessageId",aMessageId);
            body.put("Verb",Verb);
            body.put("Code",Code);
            body.put("Name",Name);
            body.put("BranchCode",BranchCode);
            body.put("Status",Status);
            body.put("AccDate",AccDate);
            body.put("RefType",RefType);
            body.put("RefId",RefId);
            body.put("Address",Address);
            body.put("Capacity",Capacity);
            body.put("VolLevel",VolLevel);
            body.put("Contact",Contact);
            body.put("Phone",Phone);
            body.put("Email",Email);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same flow. The parameters ctRadio and ptRadio are read under those names but sent under the
     * keys ctRatio and ptRatio.
     */
    @PostMapping("/MeterConfig")
    public String MeterConfig(String Verb,String mRID,String serialNumber,String meterModel,String meterType,
                                         String meterMode,String manufacturer,String ctRadio,String ptRadio,String protocolType,
                                         String UtilityCode,String RefCode,String longitude,String latitude,String TMCode,String CstCode,
                                         @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            String aMessageId= CodeUtil.getSessionId();
            String url="http://inhe-ami-tp/api/gedco/MeterConfig";
            body.put("MessageId",aMessageId);
            body.put("Verb",Verb);
            body.put("mRID",mRID);
            body.put("serialNumber",serialNumber);
            body.put("meterModel",meterModel);
            body.put("meterType",meterType);
            body.put("meterMode",meterMode);
            body.put("manufacturer",manufacturer);
            // Request parameter ctRadio is written to key ctRatio, and ptRadio on the next line to
            // ptRatio, so the incoming and outgoing names differ.
            body.put("ctRatio",ctRadio);
            body.put("ptRatio",ptRadio);
            body.put("protocolType",protocolType);
            body.put("UtilityCode",UtilityCode);
            body.put("RefCode",RefCode);
            body.put("longitude",longitude);
            body.put("latitude",latitude);
            body.put("TMCode",TMCode);
            body.put("CstCode",CstCode);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same flow, forwarding the customer number, meter number and transformer id to link them.
     */
    @PostMapping("/CustomerMeterLinkageConfig")
    public String CustomerMeterLinkageConfig(String Verb,String CustomerNo,String MeterNo,String TransformerId,
                                             @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            String aMessageId= CodeUtil.getSessionId();
            String url="http://inhe-ami-tp/api/gedco/CustomerMeterLinkageConfig";
            body.put("MessageId",aMessageId);
            body.put("Verb",Verb);
            body.put("CustomerNo",CustomerNo);
            body.put("MeterNo",MeterNo);
            body.put("TransformerId",TransformerId);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same flow, forwarding one terminal and meter pair.
     */
    @PostMapping("/MasterDataLinkageConfig")
    public String MasterDataLinkageConfig(String Verb,String Terminal,String Meter,
                                          @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            String aMessageId= CodeUtil.getSessionId();
            String url="http://inhe-ami-tp/api/gedco/MasterDataLinkageConfig";
            body.put("MessageId",aMessageId);
            body.put("Verb",Verb);
            body.put("Terminal",Terminal);
            body.put("Meter",Meter);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * From here on, the caller's message_id is reused instead of generating an id. It is sent both
     * as MessageId and as message_id, and both are null if the caller omits it.
     */
    @PostMapping("/EndDeviceControls_sendtoken")
    public String EndDeviceControls_sendtoken(String Verb,String reason,String ref,String mRID,String name,
                                              String asyncReplyTo,String message_id,
                                              @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }

        try {
            String url="http://inhe-ami-tp/api/gedco/EndDeviceControls_sendtoken";
            // MessageId comes from the request, so downstream correlation depends on the caller
            // supplying a unique value.
            body.put("MessageId",message_id);
            body.put("Verb",Verb);
            body.put("reason",reason);
            body.put("ref",ref);
            body.put("mRID",mRID);
            body.put("name",name);
            body.put("asyncReplyTo",asyncReplyTo);
            body.put("message_id",message_id);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same pattern as EndDeviceControls_sendtoken, carrying ControlType in place of name.
     */
    @PostMapping("/EndDeviceControls_relay")
    public String EndDeviceControls_relay(String Verb,String reason,String ref,String mRID,String ControlType,
                                          String asyncReplyTo,String message_id,
                                          @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }
        try {
            String url="http://inhe-ami-tp/api/gedco/EndDeviceControls_relay";
            body.put("MessageId",message_id);
            body.put("Verb",Verb);
            body.put("reason",reason);
            body.put("ref",ref);
            body.put("mRID",mRID);
            body.put("ControlType",ControlType);
            body.put("asyncReplyTo",asyncReplyTo);
            body.put("message_id",message_id);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }

    }

    /**
     * Same pattern as EndDeviceControls_sendtoken, carrying ControlValue in place of name.
     */
    @PostMapping("/EndDeviceControls_set")
    public String EndDeviceControls_set(String Verb,String reason,String ref,String mRID,String ControlValue,
                                        String asyncReplyTo,String message_id,
                                          @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();

        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }
        try {
            String url="http://inhe-ami-tp/api/gedco/EndDeviceControls_set";
            body.put("MessageId",message_id);
            body.put("Verb",Verb);
            body.put("reason",reason);
            body.put("ref",ref);
            body.put("mRID",mRID);
            body.put("ControlValue",ControlValue);
            body.put("asyncReplyTo",asyncReplyTo);
            body.put("message_id",message_id);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Same caller-supplied message id pattern, forwarding the meter mRID and a parameters string
     * passed through untouched.
     */
    @PostMapping("/MeterReadings")
    public String MeterReadings(String Verb,String mRID,String parameters,String asyncReplyTo,String message_id,
                                @RequestHeader("Content-Type") String ContentType,@RequestHeader("Authorization") String Authorization){
        JSONObject body=new JSONObject();
        if(!checkAllow(Authorization)){
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }
        try {
            String url="http://inhe-ami-tp/api/gedco/MeterReadings";
            body.put("MessageId",message_id);
            body.put("Verb",Verb);
            body.put("mRID",mRID);
            body.put("parameters",parameters);
            body.put("asyncReplyTo",asyncReplyTo);
            body.put("message_id",message_id);
            return postToTp(url, body.toJSONString());
        } catch (Exception e){
            body.clear();
            body.put("Result", "FAILED");
            body.put("Code", "96.1");
            return body.toJSONString();
        }
    }

    /**
     * Posts jsonData as an application/json body and returns the reply body as a String. Any
     * RestTemplate exception propagates to the calling endpoint's catch block.
     */
    public String postToTp(String web,String jsonData){
        // The log line is built from a separately parsed copy, and fluentRemove returns that copy,
        // so the printed object lacks Authorization while jsonData is sent unchanged. jsonData
        // must be valid JSON object text or the parse throws before sending.
        logger.info(web+" post:"+JSONObject.parseObject(jsonData).fluentRemove("Authorization"));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> request = new HttpEntity<String>(jsonData,headers);
        return restTemplate.postForObject(web,request,String.class );
    }

    /**
     * Takes the raw request body and forwards it as application/xml after the token check. It has
     * no try/catch, so outbound failures surface through Spring's error handling instead of a
     * "96.1" reply.
     */
    @PostMapping("/ProcessCmdResult")
    public String ProcessCmdResult(@RequestBody String xmlData,@RequestHeader("Authorization") String Authorization){
        // Logged before the check, so rejected payloads are recorded as well.
        logger.info("CTR ProcessCmdResult receive:"+xmlData);
        if(!checkAllow(Authorization)){
            JSONObject body=new JSONObject();
            body.put("Result","FAILED");
            body.put("Code","7.4");
            return body.toJSONString();
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_XML);
        HttpEntity<String> request = new HttpEntity<String>(xmlData,headers);
        return restTemplate.postForObject("http://inhe-ami-tp/api/gedco/ProcessCmdResult",request,String.class );
    }

    /**
     * Needs no token: it only logs the body and returns a fixed acknowledgement, with nothing
     * forwarded.
     */
    @PostMapping("/GedcoReceive")
    public String GedcoReceive(@RequestBody String jsonData){
        logger.info("test finished GedcoReceive:"+jsonData);
        return "receive and process completed.";
    }
}
