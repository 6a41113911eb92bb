/*
 * Plain holder for one parsed server reply. Every field is a String exactly as read, so callers
 * compare status and the new-mail flag as text; nothing is checked or converted here. All fields
 * stay null until a setter runs.
 */
package com.ixlelio.mailboxuser.activity.bean;


/**
 * A parsed server reply: its status, message, request time, new-mail flag and tier.
 */
public class GeneralResult {

    /**
     * Null until the parser sets it; compare it with equals, not ==.
     */
    private String status;
    private String message;
    private String requestTime;
    private String checkNewBoxFlag;
    private String tier;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getCheckNewBoxFlag() {
        return checkNewBoxFlag;
    }

    public void setCheckNewBoxFlag(String checkNewBoxFlag) {
        this.checkNewBoxFlag = checkNewBoxFlag;
    }

    public String getTier() {
        return tier;
    }

    public void setTier(String tier) {
        this.tier = tier;
    }

}
