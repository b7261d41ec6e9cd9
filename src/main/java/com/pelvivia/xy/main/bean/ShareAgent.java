/*
 * Holds one agent record through the CmobObject base: agent name, level tiers, share rate,
 * balance, a validity flag and a remark. Getters and setters pass values through unchanged, and no
 * field has a default, so any unset boxed field reads as null.
 */
package com.pelvivia.xy.main.bean;

import cn.bmob.minisdk.CmobObject;

import java.io.Serializable;

// 代理
public class ShareAgent extends CmobObject implements Serializable {

    /**
     * This is the only declared constructor, so each instance starts with an agent name and every
     * other field null.
     */
    public ShareAgent(String agentName) {
        this.agentName = agentName;
    }

    // 代理名称
    private String agentName;
    // 层级
    private Integer vipLevel;
    // 发展用户数量层级
    private Integer userNumLevel;
    // 上月收入金额层级
    private Integer lastMonthMoneyLevel;
    // 分成比率
    private Float rate;
    // 余额
    private Float balance;

    /**
     * getValid returns this Boolean exactly as stored, so it can be null as well as true or false.
     */
    private Boolean isValid;
    private String remark;

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public Integer getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(Integer vipLevel) {
        this.vipLevel = vipLevel;
    }

    public Integer getUserNumLevel() {
        return userNumLevel;
    }

    public void setUserNumLevel(Integer userNumLevel) {
        this.userNumLevel = userNumLevel;
    }

    public Integer getLastMonthMoneyLevel() {
        return lastMonthMoneyLevel;
    }

    public void setLastMonthMoneyLevel(Integer lastMonthMoneyLevel) {
        this.lastMonthMoneyLevel = lastMonthMoneyLevel;
    }

    public Float getRate() {
        return rate;
    }

    public void setRate(Float rate) {
        this.rate = rate;
    }

    public Float getBalance() {
        return balance;
    }

    public void setBalance(Float balance) {
        this.balance = balance;
    }

    public Boolean getValid() {
        return isValid;
    }

    public void setValid(Boolean valid) {
        isValid = valid;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
