/*
 * Holds an agent order for display through the CmobObject base: agent and user names, order kind,
 * total amount, earned fee and validity. It carries a subset of ShareAgentOrder's fields, without
 * order id, rate or book count, and its getters return stored values, null included.
 */
package com.pelvivia.xy.main.bean;

import cn.bmob.minisdk.CmobObject;

// 代理订单
public class ViewShareAgentOrder extends CmobObject {

    // 代理名称
    private String agentName;
    // 用户名
    private String username;
    // 订单类型
    private Integer orderKind;
    // 订单所属金额
    private Float totalAmount;
    // 实际收益金额
    private Float realFee;

    /**
     * Has no default, so getValid may return null.
     */
    private Boolean isValid;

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

    public Float getRealFee() {
        return realFee;
    }

    public void setRealFee(Float realFee) {
        this.realFee = realFee;
    }

    public Boolean getValid() {
        return isValid;
    }

    public void setValid(Boolean valid) {
        isValid = valid;
    }
}
