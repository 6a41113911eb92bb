/*
 * Reply of the mailbox list request: the mail actions plus the home address sent with them, both
 * null until set.
 */
package com.ixlelio.mailboxuser.activity.bean;

import java.util.List;

/**
 * The mailbox list reply: the mail pieces and the user's home address.
 */
public class MailInfoAccount {

    /**
     * Kept as given rather than copied, so later changes to the list show through the getter.
     */
    private List<MailInfo> mailInfoList;
    private UserAddress userAddress;

    public List<MailInfo> getMailInfoList() {
        return mailInfoList;
    }

    public void setMailInfoList(List<MailInfo> mailInfoList) {
        this.mailInfoList = mailInfoList;
    }

    public UserAddress getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(UserAddress userAddress) {
        this.userAddress = userAddress;
    }

}
