/*
 * Serializable bean for one mail action, filled by setters from a server reply or a database row
 * and read through getters. Being Serializable lets a screen put it in an Intent and get an equal
 * copy on the other side. The two path lists hold local image paths, one for the envelope and one
 * for the scanned pages. currentTab can only be set, since no getter here reads it back.
 */
package com.ixlelio.mailboxuser.activity.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One action on a mail piece, as the server lists it and the pMailInfo table stores it; passed
 * between screens as an intent extra.
 */
public class MailInfo implements Serializable {

    /**
     * Fixed at 1 so a serialized copy still reads back after compatible field changes; change it
     * only when an old form can no longer be read.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String boxNumber;
    private String accountId;
    private String pictureId;
    private String actionName;
    private String requestTime;
    private String responseTime;
    /**
     * isDone is the only numeric flag, an int that defaults to 0, while isRead is kept as a
     * String; the code here restricts neither value.
     */
    private int isDone;
    private String envelopeId;
    private String isRead;
    private String userId;
    private String createTime;
    /**
     * For the bean to pass as an intent extra, both lists must be serializable List
     * implementations holding Serializable elements, as String is. They are null until set.
     */
    private List<String> envelopPathList;
    private List<String> picturePathList;
    private String currentTab;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(String boxNumber) {
        this.boxNumber = boxNumber;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPictureId() {
        return pictureId;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }

    public int getIsDone() {
        return isDone;
    }

    public void setIsDone(int isDone) {
        this.isDone = isDone;
    }

    public String getEnvelopeId() {
        return envelopeId;
    }

    public void setEnvelopeId(String envelopeId) {
        this.envelopeId = envelopeId;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public List<String> getEnvelopPathList() {
        return envelopPathList;
    }

    public void setEnvelopPathList(List<String> envelopPathList) {
        this.envelopPathList = envelopPathList;
    }

    public List<String> getPicturePathList() {
        return picturePathList;
    }

    public void setPicturePathList(List<String> picturePathList) {
        this.picturePathList = picturePathList;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }

}
