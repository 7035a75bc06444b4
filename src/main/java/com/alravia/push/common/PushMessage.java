/*
 * Lists result codes with their descriptions, which CommandBuilder.buildPushResult copies into a
 * result keyed by a PushCommand name.
 */
package com.alravia.push.common;

public enum PushMessage {
    ERR_00001("ERR_00001", "登陆失败,用户名或密码错误"),
    ERR_00002("ERR_00002", "非法用户请求"),
    ERR_00003("ERR_00003", "非法数据格式"),
    MSG_00001("MSG_00001", "成功");

    private String code;
    private String description;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    private PushMessage(String code, String description) {
        this.code = code;
        this.description = description;
    }
}
