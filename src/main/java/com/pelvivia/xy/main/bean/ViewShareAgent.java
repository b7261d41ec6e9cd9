/*
 * Combines the profile fields of ShareAgent with new-user counts and actual earnings for today,
 * yesterday, this month and in total. Profile getters return stored values, null included. Every
 * counter getter maps null to zero, so code that reads the counters needs no null checks. Unlike
 * ShareAgent, it is not declared Serializable and has only the implicit no-argument constructor.
 */
package com.pelvivia.xy.main.bean;

import cn.bmob.minisdk.CmobObject;

// 代理
public class ViewShareAgent extends CmobObject {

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
     * Unlike the counters below, these fields and the profile fields above get no null mapping in
     * their getters.
     */
    private Boolean isValid;
    private String remark;

    // 今天新增用户数量
    private Integer userNumToday;
    // 昨天新增用户数量
    private Integer userNumYesterday;
    // 本月新增用户数量
    private Integer userNumThisMonth;
    // 总计新增用户数量
    private Integer userNumTotal;

    // 今天实际收益金额
    private Float realFeeToday;
    // 昨天实际收益金额
    private Float realFeeYesterday;
    // 本月实际收益金额
    private Float realFeeThisMonth;
    // 总计实际收益金额
    private Float realFeeTotal;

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

    public Integer getUserNumToday() {
        // Integer counters report null as 0, so a record with no userNumToday reads as 0.
        return userNumToday==null ? 0:userNumToday;
    }

    public void setUserNumToday(Integer userNumToday) {
        this.userNumToday = userNumToday;
    }

    public Integer getUserNumYesterday() {
        return userNumYesterday==null ? 0:userNumYesterday;
    }

    public void setUserNumYesterday(Integer userNumYesterday) {
        this.userNumYesterday = userNumYesterday;
    }

    public Integer getUserNumThisMonth() {
        return userNumThisMonth==null ? 0:userNumThisMonth;
    }

    public void setUserNumThisMonth(Integer userNumThisMonth) {
        this.userNumThisMonth = userNumThisMonth;
    }

    public Integer getUserNumTotal() {
        return userNumTotal==null ? 0:userNumTotal;
    }

    public void setUserNumTotal(Integer userNumTotal) {
        this.userNumTotal = userNumTotal;
    }

    public Float getRealFeeToday() {
        // In this ternary the int 0 and the Float are promoted to float, so null gives 0.0f, and a
        // stored value is unboxed and then boxed again as a Float.
        return realFeeToday==null ? 0:realFeeToday;
    }

    public void setRealFeeToday(Float realFeeToday) {
        this.realFeeToday = realFeeToday;
    }

    public Float getRealFeeYesterday() {
        return realFeeYesterday==null ? 0:realFeeYesterday;
    }

    public void setRealFeeYesterday(Float realFeeYesterday) {
        this.realFeeYesterday = realFeeYesterday;
    }

    public Float getRealFeeThisMonth() {
        return realFeeThisMonth==null ? 0:realFeeThisMonth;
    }

    public void setRealFeeThisMonth(Float realFeeThisMonth) {
        this.realFeeThisMonth = realFeeThisMonth;
    }

    public Float getRealFeeTotal() {
        return realFeeTotal==null ? 0:realFeeTotal;
    }

    public void setRealFeeTotal(Float realFeeTotal) {
        this.realFeeTotal = realFeeTotal;
    }
}
