/*
 * A backend row recording one user who registered through an agent's invitation. It is
 * Serializable so it can travel in intent extras.
 */
package com.pelvivia.xy.main.bean;

import cn.bmob.minisdk.CmobObject;

import java.io.Serializable;

// 代理邀请注册的用户
public class ShareAgentRelation extends CmobObject implements Serializable {

    // 代理名称
    private String agentName;
    // 被邀请注册的用户名
    private String username;
    // 是否为有效邀请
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

    /**
     * Returns a Boolean, so an unset field gives null rather than false.
     */
    public Boolean getValid() {
        return isValid;
    }

    public void setValid(Boolean valid) {
        isValid = valid;
    }
}
