/*
 * Pairs an action id with its request time, both strings, with plain accessors and no checks.
 */
package com.ixlelio.mailboxuser.activity.bean;

public class MailboxResult {

    private String actionId;
    private String requestTime;

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

}
