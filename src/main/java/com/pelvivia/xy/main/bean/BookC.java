/*
 * Holds one book's data on top of CmobObject: its id, name, cover, classification strings,
 * download links, page count and package version. The constructor sets every field except the two
 * flags, and all text fields except cover pass through StringUtils.nullToEmpty. isPublish and
 * isLocalShow are the only fields with setters, so callers set them after construction.
 */
package com.pelvivia.xy.main.bean;

import cn.bmob.minisdk.CmobObject;

import com.pelvivia.xy.main.common.StringUtils;

public class BookC extends CmobObject {
    private Integer id; //书code
    private String name;
    private String cover;
    private String source=""; //书源

    private String subject=""; //学科
    private String grade=""; //年级

    /**
     * Neither flag is set by the constructor, so both stay null until setPublish or setLocalShow
     * runs, and unboxing their getters' result before then throws a NullPointerException.
     */
    private Boolean isPublish; //是否上架
    private Boolean isLocalShow; //是否本地显示
    private String part=""; //分区
    private String localPathFlag=""; //本地资源标识
    private String zipDownURL=""; //zip包下载地址
    private String pointURL=""; //打点地址
    private Integer pageCount=0; //总页数
    private Integer zipVerCode=0; //zip包版本号

    /**
     * id, pageCount and zipVerCode arrive as int and are autoboxed, so for objects built here
     * their Integer getters never return null.
     */
    public BookC(int id, String name, String cover, String source, String subject,
                 String grade, String part, String localPathFlag, String zipDownURL,
                 String pointURL, int pageCount, int zipVerCode) {
        this.id = id;
        this.name = StringUtils.nullToEmpty(name);
        // cover is stored exactly as passed and may be null, unlike the other text fields.
        this.cover = cover;
        this.source = StringUtils.nullToEmpty(source);
        this.subject = StringUtils.nullToEmpty(subject);
        this.grade = StringUtils.nullToEmpty(grade);
        this.part = StringUtils.nullToEmpty(part);
        this.localPathFlag = StringUtils.nullToEmpty(localPathFlag);
        this.zipDownURL = StringUtils.nullToEmpty(zipDownURL);
        this.pointURL = StringUtils.nullToEmpty(pointURL);
        this.pageCount = pageCount;
        this.zipVerCode = zipVerCode;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }

    public String getSource() {
        return source;
    }

    public String getSubject() {
        return subject;
    }

    public String getGrade() {
        return grade;
    }

    public String getPart() {
        return part;
    }

    public String getLocalPathFlag() {
        return localPathFlag;
    }

    public String getZipDownURL() {
        return zipDownURL;
    }

    public String getPointURL() {
        return pointURL;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public Integer getZipVerCode() {
        return zipVerCode;
    }

    public Boolean getPublish() {
        return isPublish;
    }

    public void setPublish(Boolean publish) {
        isPublish = publish;
    }

    public Boolean getLocalShow() {
        return isLocalShow;
    }

    public void setLocalShow(Boolean localShow) {
        isLocalShow = localShow;
    }
}
