/*
 * Checks a system registration. doRegister takes a code and a licence, decrypts the licence with a
 * key derived from the code, and records the registration in Redis with an expiry matching the
 * licence's remaining period. checkRegister later reads that record back, decrypts it again and
 * reports whether it is still valid. Both return JSON whose "code" is "0" on success or a negative
 * code string otherwise. The Redis keys SYS_REGISTER, SYS_CODE and SYS_LAST_CHECK_TIME link the
 * two: the expiry of SYS_REGISTER ends a registration, and the stored last check time is used to
 * spot a clock set back before the previous check.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.security.Security;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckSystemRegister {
    private final static Logger logger = LoggerFactory.getLogger(CheckSystemRegister.class);

    @Autowired
    InheRedisTemplate redisTemplate;

    /**
     * Checks run in this order: blank code gives -10001, the code "test" succeeds with a key from
     * getCode and no licence, blank licence gives -10002, then the licence is decrypted.
     * Decryption errors are thrown to the caller.
     */
    public JSONObject doRegister(JSONObject params) throws Exception{
        JSONObject resultObject = new JSONObject();
        String code = params.getString("code");
        String licence = params.getString("licence");
        if (StringUtils.isBlank(code)){
            resultObject.put("code", "-10001");
            resultObject.put("message", "the register code is blank.");
            resultObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
            return resultObject;
        } else {
            if ("test".equals(code)) {//测试登记码，可永久使用
                resultObject.put("code", "0");
                resultObject.put("message", "SUCCESS");
                // The key comes from getCode, which returns any SYS_CODE already stored, including
                // one written by an earlier timed registration.
                resultObject.put("key", getCode());
                resultObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
                return resultObject;
            }
        }
        if (StringUtils.isBlank(licence)){
            resultObject.put("code", "-10002");
            resultObject.put("message", "the register licence is blank.");
            resultObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
            return resultObject;
        }

        //授权码解码
        JSONObject object = deCodeLicence(code, licence);
        //是否永久授权
        String experienceDaysFlag = object.getString("experienceDaysFlag");
        // When the licence says the flag is "False", the registration is stored for 18000 days and
        // no expiry or clock check is applied.
        if ("False".equals(experienceDaysFlag)){
            redisTemplate.set("SYS_REGISTER", params.toJSONString(), 18000L, TimeUnit.DAYS);
            object.put("code", "0");
            object.put("message", "SUCCESS");
            object.put("timestamp", String.valueOf(System.currentTimeMillis()));
            return object;
        }
        //获取剩余有效期
        String experienceDaysStr = object.getString("experienceDays");
        Integer experienceDays = Integer.valueOf(experienceDaysStr);

        String cDateStr = object.getString("cDate");
        Date cDate = DateUtil.stringToDate(cDateStr, "yyyy-MM-dd HH:mm:ss");

        String currentTime = DateUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");

        long usedSeconds = DateUtil.twoDateDiffSecond(new Date(), cDate);
        // The period is worked out in int arithmetic before it is widened to long. Example: 30
        // days is 2592000 seconds; if 10 days (864000) have been used, leftSeconds is 1728000.
        long leftSeconds = experienceDays*24*3600 - usedSeconds;

        //验证授权
        if (DateUtil.inExperience(cDate, experienceDays)){
            // Tying the TTL to leftSeconds makes SYS_REGISTER vanish when the period ends.
            // checkRegister then finds no record but a last check time, and reports -10003.
            redisTemplate.set("SYS_REGISTER", params.toJSONString(), leftSeconds, TimeUnit.SECONDS);
            redisTemplate.set("SYS_CODE", code, leftSeconds, TimeUnit.SECONDS);
            redisTemplate.set("SYS_LAST_CHECK_TIME", currentTime, 18000L, TimeUnit.DAYS);
            // On success the decrypted licence object itself is returned, with its code, message
            // and timestamp fields set here and replacing any it carried.
            object.put("code", "0");
            object.put("message", "SUCCESS");
            object.put("timestamp", String.valueOf(System.currentTimeMillis()));
            return object;
        } else {
            // An expired licence writes nothing to Redis.
            resultObject.put("code", "-10003");
            resultObject.put("message", "the register time is out of date.");
            resultObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
            return resultObject;
        }
    }

    /**
     * With no stored registration, the result depends on SYS_LAST_CHECK_TIME: absent gives -10004
     * (never registered), present gives -10003 (expired). With a stored registration, the licence
     * is decrypted again and judged as in doRegister. Any exception, such as bad JSON or a
     * decryption failure, is logged and answered with -10005, the same code used for a clock set
     * back.
     */
    public JSONObject checkRegister(){
        JSONObject resultObject = new JSONObject();
        try {
            String sysRegister = redisTemplate.getValue("SYS_REGISTER");
            String lastCheckTimeStr = redisTemplate.getValue("SYS_LAST_CHECK_TIME");
            String currentTime = DateUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
            if (StringUtils.isBlank(sysRegister)){
                if (StringUtils.isBlank(lastCheckTimeStr)){
                    resultObject.put("code", "-10004");
                    resultObject.put("message", "the system is not registered.");
                    resultObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
                    return resultObject;
                } else {
                    resultObject.put("code", "-10003");
                    resultObject.put("message", "register time is out of date.");
                    resultObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
                    // The last check time is refreshed on most outcomes, so the clock check below
                    // compares against the latest check.
                    redisTemplate.set("SYS_LAST_CHECK_TIME", currentTime, 18000L, TimeUnit.DAYS);
                    return resultObject;
                }
            } else {
                JSONObject sysRegisterObject = JSONObject.parseObject(sysRegister);
                String code =  sysRegisterObject.getString("code");
                String licence =  sysRegisterObject.getString("licence");

                //授权码解码
                JSONObject object = deCodeLicence(code, licence);
                //是否永久授权
                String experienceDaysFlag = object.getString("experienceDaysFlag");
                // A permanent licence returns before the clock check, so only timed licences are
                // tested for a clock set back.
                if ("False".equals(experienceDaysFlag)){
                    object.put("code", "0");
                    object.put("message", "SUCCESS");
                    object.put("timestamp", String.valueOf(System.currentTimeMillis()));
                    redisTemplate.set("SYS_LAST_CHECK_TIME", currentTime, 18000L, TimeUnit.DAYS);
                    return object;
                }
                //获取剩余有效期
                String experienceDaysStr = object.getString("experienceDays");
                Integer experienceDays = Integer.valueOf(experienceDaysStr);

                String cDateStr = object.getString("cDate");
                Date cDate = DateUtil.stringToDate(cDateStr, "yyyy-MM-dd HH:mm:ss");

                if (lastCheckTimeStr != null){
                    Date lastCheckTime = DateUtil.stringToDate(lastCheckTimeStr, "yyyy-MM-dd HH:mm:ss");
                    // If the stored last check time is later than now, the clock is taken to have
                    // moved back. Example: last check at noon and now at eleven gives -10005, and
                    // the last check time is not overwritten.
                    if (lastCheckTime.after(new Date())){
                        //用户修改时间
                        resultObject.put("code", "-10005");
                        resultObject.put("message", "system time has been modified!");
                        resultObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
                        return resultObject;
                    }
                }

                //验证授权
                if (DateUtil.inExperience(cDate, experienceDays)){
                    object.put("code", "0");
                    object.put("message", "SUCCESS");
                    object.put("timestamp", String.valueOf(System.currentTimeMillis()));
                    redisTemplate.set("SYS_LAST_CHECK_TIME", currentTime, 18000L, TimeUnit.DAYS);
                    return object;
                } else {
                    resultObject.put("code", "-10003");
                    resultObject.put("message", "register time is out of date.");
                    resultObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
                    redisTemplate.set("SYS_LAST_CHECK_TIME", currentTime, 18000L, TimeUnit.DAYS);
                    return resultObject;
                }
            }
        } catch (Exception e) {
            logger.error("check register error.", e);
            resultObject.put("code", "-10005");
            resultObject.put("message", "please register your system.");
            resultObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
            return resultObject;
        }
    }

    /**
     * The key is the upper-case MD5 hex of the code plus a fixed suffix, cut to characters 8 to
     * 23. Those 16 characters give 16 bytes in gb2312, which is an AES-128 key. The licence is
     * Base64-decoded, decrypted with AES/ECB/PKCS7Padding and parsed as JSON. A malformed licence
     * or a wrong code makes one of these steps throw.
     */
    private JSONObject deCodeLicence(String code, String licence) throws Exception{
        String password = DigestUtils.md5Hex(code + "SMARTAMI").toUpperCase().substring(8, 24);

        byte[] raw = password.getBytes("gb2312");
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        // addProvider leaves the list unchanged when BouncyCastle is already installed, so repeat
        // calls do not add it twice. The "BC" provider is named because it supplies the
        // PKCS7Padding transformation.
        Security.addProvider(new BouncyCastleProvider());
        javax.crypto.Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skeySpec);
        byte[] encrypted = Base64.getDecoder().decode(licence);
        byte[] original = cipher.doFinal(encrypted);
        String result = new String(original,"gb2312");
        JSONObject object = JSONObject.parseObject(result);
        logger.info("decode license success.");
        return object;
    }

    /**
     * Reuses a stored SYS_CODE if there is one; otherwise it generates a code and stores it for
     * one day, so repeated "test" registrations within that day get the same key.
     */
    private String getCode(){
        String code = redisTemplate.getValue("SYS_CODE");
        if (code == null){
            code = CodeUtil.getRegisterCode();
            redisTemplate.set("SYS_CODE", code, 1L, TimeUnit.DAYS);
        }
        return code;
    }
}
