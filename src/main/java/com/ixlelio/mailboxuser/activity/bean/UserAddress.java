/*
 * Bean for one postal address keyed by userId, with two street lines, city, state, zip code and
 * country, all held as Strings. Nothing is validated or trimmed here, so formatting and empty
 * fields are left to whoever builds or shows the address.
 */
package com.ixlelio.mailboxuser.activity.bean;


/**
 * A postal address of the user, as the PUserAddress table stores it.
 */
public class UserAddress {

    private String userId;
    private String nickName;
    private String street1;
    private String street2;
    private String city;
    private String state;
    /**
     * Kept as a String so leading zeros and hyphenated forms survive unchanged.
     */
    private String zipCode;
    private String country;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

}
