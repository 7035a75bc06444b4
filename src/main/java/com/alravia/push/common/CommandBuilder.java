/*
 * Builds the JSON command strings the client sends, plus a result object built with net.sf.json.
 * Each command is a single-key object whose key is a PushCommand name and whose value is that
 * command's payload. One shared instance is created lazily under the class lock, and the builder
 * keeps no state, so every method depends only on its arguments.
 */
package com.alravia.push.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandBuilder {

    private static CommandBuilder jsonBuilder;

    private CommandBuilder() {
    }

    public synchronized static CommandBuilder getInstance() {
        if (jsonBuilder == null) {
            jsonBuilder = new CommandBuilder();
        }
        return jsonBuilder;
    }

    /**
     * Wraps a temperature reading as a broadcast of the form {"BC": {"SignModel": {...}, "to":
     * [...]}}, with type fixed at 0. The to list is added only when it is non-null and non-empty,
     * so a null or empty list yields no to key.
     */
    public String generateTemperatureModel (String fromUserId,Double temperature, long timeStamp, List<String>toUserIds) throws JSONException {
        JSONObject signModelJo = new JSONObject();
        signModelJo.put("userId", fromUserId); //消息来源用户id
        signModelJo.put("temperature", temperature);//消息内容
        signModelJo.put("dateTime", timeStamp);//时间戳
        signModelJo.put("type", 0);

        JSONObject signModelCmd = new JSONObject();
        signModelCmd.put("SignModel", signModelJo);//消息内容
        if (toUserIds != null && toUserIds.size() > 0) {
            signModelCmd.put("to", toUserIds);//目标用户id
        }

        JSONObject root = new JSONObject();
        root.put(PushCommand.BC.getName(), signModelCmd);
        return root.toString();
    }

    /**
     * For userId u1 and secret s1 this returns {"LI_REQ":{"userId":"u1","userSecret":"s1"}},
     * though org.json does not fix the key order.
     */
    public String generateLogin(String userId, String userSecret) throws JSONException {
        JSONObject userJson = new JSONObject();
        JSONObject root = new JSONObject();
        userJson.put("userId", userId);
        userJson.put("userSecret", userSecret);
        root.put(PushCommand.LI_REQ.getName(), userJson);
        return root.toString();
    }

    /**
     * Same shape as generateLogin but under the LO_REQ key, so the logout command also carries the
     * secret.
     */
    public String generateLogout(String userId, String userSecret) throws JSONException {
        JSONObject userJson = new JSONObject();
        JSONObject root = new JSONObject();
        userJson.put("userId", userId);
        userJson.put("userSecret", userSecret);
        root.put(PushCommand.LO_REQ.getName(), userJson);
        return root.toString();
    }

    public String generateHearbeatReq(String userId) throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject userJson = new JSONObject();
        userJson.put("userId", userId);
        root.put(PushCommand.HT_REQ.getName(), userJson);
        return root.toString();
    }

    /**
     * Unlike the requests, the value here is the status string itself, not a nested object.
     */
    public String generateHearbeatRes(String status) throws JSONException {
        JSONObject root = new JSONObject();
        root.put(PushCommand.HT_RES.getName(), status);
        return root.toString();
    }

    /**
     * Returns a one-entry object keyed by the name of pushCommand, converted by net.sf.json from a
     * PushResult holding the success flag and the code and description of pushMessage.
     */
    public net.sf.json.JSONObject buildPushResult(PushCommand pushCommand, PushMessage pushMessage, boolean isSuccess) {
        PushResult pushResult = new PushResult();
        pushResult.setSuccess(isSuccess);
        pushResult.setCode(pushMessage.getCode());
        pushResult.setDescription(pushMessage.getDescription());
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(pushCommand.getName(), pushResult);
        return net.sf.json.JSONObject.fromObject(resultMap);
    }

}
