/*
 * Lists the command keys used as the top-level JSON field of each message, each with a
 * plain-language description; getName returns the key string that CommandBuilder writes.
 */
package com.alravia.push.common;

public enum PushCommand {
    BC("BC", "broadcast"),//消息
    LI_REQ("LI_REQ", "login request"),//登陆
    LI_RES("LI_RES", "login response"),//登陆回执
    HT_REQ("HT_REQ", "heartbeat request"),//心跳请求
    HT_RES("HT_RES", "heartbeat response"),//心跳回执
    LO_REQ("LO_REQ", "logout request");//退出

    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    private PushCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
