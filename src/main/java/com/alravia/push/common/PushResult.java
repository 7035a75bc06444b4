/*
 * Holds the outcome of a push operation: a success flag plus a code and a description string. Each
 * has a plain getter and setter, and nothing is checked.
 */
package com.alravia.push.common;

public class PushResult {
    private boolean success;
    private String code;
    private String description;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
