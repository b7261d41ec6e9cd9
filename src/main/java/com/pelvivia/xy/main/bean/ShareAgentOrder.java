/*
 * Records one agent order through the CmobObject base: order id, agent and user names, order kind,
 * total amount, the rate and fee actually earned, the number of books and a validity flag. Getters
 * and setters pass values through unchanged, no field has a default, and only the implicit
 * no-argument constructor exists.
 */
package com.pelvivia.xy.main.bean;

import cn.bmob.minisdk.CmobObject;

// 代理订单
public class ShareAgentOrder extends CmobObject {

    // 订单ID
    private String orderId;
    // 代理名称
    private String agentName;
    // 用户名
    private String username;
    // 订单类型
    private Integer orderKind;
    // 订单所属金额
    private Float totalAmount;
    // 实际收益比例
    private Float realRate;
    // 实际收益金额
    private Float realFee;
    // 订购书本的数量
    private Integer bookNum;

    /**
     * Has no default, so getValid may return null as well as true or false.
     */
    private Boolean isValid;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Integer getOrderKind() {
        return orderKind;
    }

    public void setOrderKind(Integer orderKind) {
        this.orderKind = orderKind;
    }

    public Float getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Float totalAmount) {
        this.totalAmount = totalAmount;
    }

    public Float getRealRate() {
        return realRate;
    }

    public void setRealRate(Float realRate) {
        this.realRate = realRate;
    }

    /**
     * Stored as given; nothing here derives realFee from totalAmount and realRate.
     */
    public Float getRealFee() {
        return realFee;
    }

    public void setRealFee(Float realFee) {
        this.realFee = realFee;
    }

    public Integer getBookNum() {
        return bookNum;
    }

    public void setBookNum(Integer bookNum) {
        this.bookNum = bookNum;
    }

    public Boolean getValid() {
        return isValid;
    }

    public void setValid(Boolean valid) {
        isValid = valid;
    }
}
