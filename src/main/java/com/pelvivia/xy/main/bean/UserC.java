/*
 * Extends CmobUser with device tracking and account flags. updateData takes the previously stored
 * user and merges its device history into this object. It appends the current DeviceInfo id to
 * deviceIds, raises deviceNum and copies isNLDN, and through appendDetails it adds a hardware and
 * app description to deviceDetails. Every call records the current id in curDeviceId. Several
 * getters turn null into false, 0 or an empty string.
 */
package com.pelvivia.xy.main.bean;

import android.content.Context;
import android.os.Build;

import cn.bmob.minisdk.CmobUser;

import com.pelvivia.xy.main.common.AppInfoUtils;
import com.pelvivia.xy.main.common.AppUtils;
import com.pelvivia.xy.main.common.DeviceInfo;
import com.pelvivia.xy.main.common.StringUtils;

public class UserC extends CmobUser {

    private static final long serialVersionUID = 1L;

    public UserC() {
    }

    public UserC(Context context, String username){
        setUsername(username);
    }

    /**
     * setNLDN accepts null, and getNLDN reports that as false.
     */
    private Boolean isNLDN = false;
    public Boolean getNLDN() {
        return isNLDN==null ? false:isNLDN;
    }

    public void setNLDN(Boolean NLDN) {
        isNLDN = NLDN;
    }

    // 原有用户记录的 ObjectId
    private String oldObjectId;

    public String getOldObjectId() {
        return oldObjectId;
    }

    public void setOldObjectId(String oldObjectId) {
        this.oldObjectId = oldObjectId;
    }

    // 用户所有使用过的设备ID，以“;”隔开
    private String deviceIds;

    public String getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(String deviceIds) {
        this.deviceIds = deviceIds;
    }

    // 登入设备数量
    private Integer deviceNum;
    public Integer getDeviceNum() {
        return deviceNum == null ? 0 : deviceNum;
    }

    public void setDeviceNum(Integer deviceNum) {
        this.deviceNum = deviceNum;
    }

    // 原手机号
    private String oldPhoneNumbers;

    public String getOldPhoneNumbers() {
        return oldPhoneNumbers;
    }

    public void setOldPhoneNumbers(String oldPhoneNumbers) {
        this.oldPhoneNumbers = oldPhoneNumbers;
    }

    // 设备手机详细信息
    private String deviceDetails;

    public String getDeviceDetails() {
        // Treats both an empty value and the literal text "null" as no details, so appendDetails
        // never copies that text into a new history.
        if(StringUtils.isEmpty(deviceDetails) || StringUtils.isEqual(deviceDetails, "null")){
            return "";
        }
        return deviceDetails;
    }

    public void setDeviceDetails(String deviceDetails) {
        this.deviceDetails = deviceDetails;
    }

    // 是否为赠送会员用户
    private Boolean isGifted;

    public Boolean getIsGifted() {
        return isGifted == null ? false : isGifted;
    }

    public void setIsGifted(Boolean gifted) {
        isGifted = gifted;
    }

    private String nwoolfflagNew;

    public String getNwoolfflagNew() {
        return nwoolfflagNew;
    }

    public void setNwoolfflagNew(String nwoolfflagNew) {
        this.nwoolfflagNew = nwoolfflagNew;
    }

    // 本次登入的设备ID
    private String curDeviceId;

    public String getCurDeviceId() {
        return curDeviceId;
    }

    public void setCurDeviceId(String curDeviceId) {
        this.curDeviceId = curDeviceId;
    }

    // 备注信息
    private String remark;

    public String getRemark() {
        return remark==null ? "":remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    // 记录用户登入时的设备ID
    public void updateData(Context context, UserC oldUser){
        if(oldUser != null) {
            // With old deviceIds "A" and current id "B", the result is "A;B" and deviceNum becomes
            // the old count plus 1. If "B" is already present, ids, count and details keep
            // whatever this object already held.
            if (!StringUtils.contains(oldUser.getDeviceIds(), DeviceInfo.getDeviceId())){
                this.deviceIds = oldUser.getDeviceIds() + ";" + DeviceInfo.getDeviceId();
                this.deviceNum = oldUser.getDeviceNum() + 1;
                // 追加设备信息
                appendDetails(context, oldUser);
            }
            // Copied on every login that has an old record, whether or not the device is new.
            this.isNLDN = oldUser.getNLDN();
        }else {
            // On a first login the history holds only this device, the count is 1 and the gifted
            // flag is false.
            this.deviceIds = DeviceInfo.getDeviceId();
            this.deviceNum = 1;
            this.isGifted = false;
            // 设置设备信息
            appendDetails(context, oldUser);
        }
        // Set in both branches, after the history has been updated.
        this.curDeviceId = DeviceInfo.getDeviceId();
    }

    public void appendDetails(Context context, UserC oldUser){
        StringBuilder sb = new StringBuilder();
        if(oldUser != null){
            // Returns without touching deviceDetails when the old history already mentions this
            // device id, so each device is described once.
            if(StringUtils.contains(oldUser.getDeviceDetails(), DeviceInfo.getDeviceId())){
                return;
            }
            sb.append(oldUser.getDeviceDetails());
        }
        // Each entry holds the device id, manufacturer, model, OS release, app version name and
        // channel, and ends with ";" after any earlier history.
        sb.append("【设备ID】").append(DeviceInfo.getDeviceId())
                .append("【厂商】").append(Build.MANUFACTURER)
                .append("【型号】").append(Build.MODEL)
                .append("【系统版本】").append(Build.VERSION.RELEASE)
                .append("-").append(AppInfoUtils.getVersionName(context))
                .append("-").append(AppUtils.getChannel(context))
                .append(";");
        this.deviceDetails = sb.toString();
    }
}
