/*
 * Holds four service settings, for scan, shred, forward and deposit, each as a string with a
 * getter and a setter. Nothing is parsed or checked here.
 */
package com.ixlelio.mailboxuser.activity.bean;

public class ServiceConfig {

    /**
     * Each field stays null until its setter runs; the getters supply no default.
     */
    private String scanConfig;
    private String shredConfig;
    private String forwardCofig;
    private String deppositCofig;

    public String getScanConfig() {
        return scanConfig;
    }

    public void setScanConfig(String scanConfig) {
        this.scanConfig = scanConfig;
    }

    public String getShredConfig() {
        return shredConfig;
    }

    public void setShredConfig(String shredConfig) {
        this.shredConfig = shredConfig;
    }

    public String getForwardCofig() {
        return forwardCofig;
    }

    public void setForwardCofig(String forwardCofig) {
        this.forwardCofig = forwardCofig;
    }

    public String getDeppositCofig() {
        return deppositCofig;
    }

    public void setDeppositCofig(String deppositCofig) {
        this.deppositCofig = deppositCofig;
    }

}
