/*
 * A backend row for one agent VIP level. ShareRemarkActivity.levelNames reads it to build the list
 * rows.
 */
package com.pelvivia.xy.main.bean;

import cn.bmob.minisdk.CmobObject;

import java.io.Serializable;

// 推广代理的VIP等级
public class ShareLevel extends CmobObject implements Serializable {
    // 层级
    private int vipLevel;
    // 层级名称
    private String vipName;

    /**
     * This is the value matched against the current level to mark the agent's own row.
     */
    public int getVipLevel() {
        return vipLevel;
    }

    public String getVipName() {
        return vipName;
    }
}
