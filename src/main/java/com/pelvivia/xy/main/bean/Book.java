/*
 * Maps one row of the xUtils table t_book to a book: catalogue fields, encrypted cover and
 * download URLs, zip version numbers, download state and reading position. Getters ending in 1
 * decrypt stored strings through AesUtil, and getCover1 prefers a bundled asset cover over the
 * decrypted URL. Voice and unit split strings are read from shared preferences on first use and
 * then cached in the object. getVoiceFileIndexByPage and getUnitIndexByPage parse those strings to
 * map a page to an audio file or a unit.
 */
package com.pelvivia.xy.main.bean;

import android.content.Context;

import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.util.AesUtil;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "t_book")
public class Book {

    /** * 书籍基本信息表 */
    @Column(name = "id", isId = true, autoGen = false)
    private Integer id;

    @Column(name = "name")
    private String name;

    /**
     * The constructor and update pass every other string through nullToEmpty but store cover as
     * given, so it can become null there; getCover1 decrypts any non-empty value.
     */
    @Column(name = "cover")
    private String cover = "";

    @Column(name = "source")
    private String source = "";

    @Column(name = "subject")
    private String subject = "";

    @Column(name = "grade")
    private String grade = "";

    @Column(name = "part")
    private String part = "";

    // 本地路径标志
    @Column(name = "localPathFlag")
    private String localPathFlag = "";

    // 下载地址
    @Column(name = "pointURL")
    private String pointURL = "";

    // 下载地址
    @Column(name = "zipDownURL")
    private String zipDownURL = "";

    // zip包的版本号，网络最新
    @Column(name = "zipVerCode")
    private Integer zipVerCode = 0;

    // 本地zip包版本号，如果 zipVerCode > zipVerCodeLocal 且 zipVerCodeLocal > 0，认为zip包需要更新
    @Column(name = "zipVerCodeLocal")
    private Integer zipVerCodeLocal = 0;

    // 下载标志 0 - 未下载，1 - 未完成下载，2 - 已完成下载
    @Column(name = "downFlag")
    private Integer downFlag = DOWN_NONE;

    // 锁标志
    @Column(name = "lockFlag")
    private String lockFlag = "";

    /**
     * Boxed and without a default, so it stays null until set or loaded; getPublish reports null
     * as false.
     */
    @Column(name = "isPublish")
    private Boolean isPublish;

    // 最后阅读页码
    @Column(name = "LastPage")
    private Integer lastPage = 0;

    // 总页码数
    @Column(name = "PageCount")
    private Integer pageCount = 0;

    /**
     * These are the values downFlag takes; a new Book starts at DOWN_NONE.
     */
    public static final int DOWN_NONE = 0;
    public static final int DOWN_NOFINISH = 1;
    public static final int DOWN_FINISHED = 2;

    public int SCRX = 768;
    public int SCRY = 1024;

    public Book() {
    }

    /**
     * Null name, source, subject, grade, part and localPathFlag become empty strings, while cover
     * is kept as passed; update below repeats the same assignments on an existing object.
     */
    public Book(int id, String name, String cover, String source, String subject, String grade, String part, String localPathFlag) {
        this.id = id;
        this.name = StringUtils.nullToEmpty(name);
        this.cover = cover;
        this.source = StringUtils.nullToEmpty(source);
        this.subject = StringUtils.nullToEmpty(subject);
        this.grade = StringUtils.nullToEmpty(grade);
        this.part = StringUtils.nullToEmpty(part);
        this.localPathFlag = StringUtils.nullToEmpty(localPathFlag);
    }

    // 用于创建音频,根据音频分割数据，从0起始，返回page对应的音频文件的index
    public int getVoiceFileIndexByPage(Context ctx, int page) {
        // "1" means one audio file per page, so the page number is itself the index.
        String unitSplit = this.getVoiceSplit(ctx);
        if (StringUtils.isEqual(unitSplit, "1")) {
            return page;
        }
        int result = -1;
        // Otherwise the string lists comma-separated page boundaries. With "0,10,20,30" and page
        // 15, page+1 is 16: i=0 matches neither test, and i=1 finds 10 < 16 <= 20 and returns 1.
        // Page 5 gives 6 <= 10 and returns 0.
        String[] split = StringUtils.split(unitSplit, ",");
        if (split != null) {
            for (int i = 0; i < split.length - 1; i++) {
                // This test reads split[1] on every pass, so any page+1 up to the second boundary
                // returns 0.
                if (page + 1 <= StringUtils.toInt(split[1])) {
                    return 0;
                } else {
                    if ((page + 1 > StringUtils.toInt(split[i])) && (page + 1 <= StringUtils.toInt(split[i + 1]))) {
                        return i;
                    }
                }

            }
        }

        // Reached when no range matches, as with page 40 and "0,10,20,30", or when split returns
        // null.
        LogUtil.log("Voice", "return -1：" + unitSplit);
        return result;
    }

    // 用于创建单元分析,根据单元分割数据，从1起始，返回page对应的单元序号
    public int getUnitIndexByPage(Context ctx, int page) {
        int result = -1;
        // Entries have the form "first-last;first-last" with both pages inclusive. With
        // "1-10;11-20", page 15 matches the second entry, so the result is 2; no match gives -1.
        String unitSplit = this.getUnitSplit(ctx);
        String[] split = StringUtils.split(unitSplit, ";");
        if (split != null) {
            for (int i = 0; i < split.length; i++) {
                String[] unit = StringUtils.split(split[i], "-");
                if (unit.length > 1) {
                    if ((page >= StringUtils.toInt(unit[0])) && (page <= StringUtils.toInt(unit[1]))) {
                        return i + 1;
                    }
                }
            }
        }
        return result;
    }

    public void update(int id, String name, String cover, String source, String subject, String grade, String part, String localPathFlag) {
        this.id = id;
        this.name = StringUtils.nullToEmpty(name);
        this.cover = cover;
        this.source = StringUtils.nullToEmpty(source);
        this.subject = StringUtils.nullToEmpty(subject);
        this.grade = StringUtils.nullToEmpty(grade);
        this.part = StringUtils.nullToEmpty(part);
        this.localPathFlag = StringUtils.nullToEmpty(localPathFlag);
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    /**
     * When cover is empty, returns the bundled asset under covers/ named localPathFlag.jpg.
     */
    public String getCover1(Context ctx) {
        if (StringUtils.isEmpty(this.cover)) {
            return "file:///android_asset/" + FileUtil.getAssetDir() + "covers/" + this.localPathFlag + ".jpg";
        } else {
            // Decrypts the stored cover with the fixed key string. The local asset replaces the
            // remote URL only if the decrypted URL ends in the same file name and that file exists
            // in the asset covers folder.
            String coverUrl = AesUtil.decryptEcb("4BI4sKdQto+0=", cover);
            if (coverUrl.endsWith(this.localPathFlag + ".jpg") && FileUtil.hasAssetEntry(ctx, FileUtil.getAssetDir() + "covers", this.localPathFlag + ".jpg")) {
                return "file:///android_asset/" + FileUtil.getAssetDir() + "covers/" + this.localPathFlag + ".jpg";
            } else {
                return coverUrl;
            }
        }
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public String getLocalPathFlag() {
        return localPathFlag;
    }

    public void setLocalPathFlag(String localPathFlag) {
        this.localPathFlag = localPathFlag;
    }

    public String getZipDownURL() {
        return zipDownURL;
    }

    public String getZipDownURL1() {
        // Null yields an empty string without calling AesUtil; the default empty string is still
        // passed to decryptEcb.
        return zipDownURL == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", zipDownURL);
    }

    public void setZipDownURL(String zipDownURL) {
        this.zipDownURL = zipDownURL;
    }

    public String getPointURL() {
        return pointURL;
    }

    public String getPointURL1() {
        // Decrypted the same way as zipDownURL, with null mapped to an empty string.
        return pointURL == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", pointURL);
    }

    public void setPointURL(String pointURL) {
        this.pointURL = pointURL;
    }

    public Integer getZipVerCode() {
        // A null loaded from the database reads as 0, which isZipNeedRefresh relies on.
        return zipVerCode == null ? 0 : zipVerCode;
    }

    public void setZipVerCode(Integer zipVerCode) {
        this.zipVerCode = zipVerCode;
    }

    public Integer getZipVerCodeLocal() {
        return zipVerCodeLocal == null ? 0 : zipVerCodeLocal;
    }

    public void setZipVerCodeLocal(Integer zipVerCodeLocal) {
        this.zipVerCodeLocal = zipVerCodeLocal;
    }

    public int getDownFlag() {
        return downFlag;
    }

    public void setDownFlag(int downFlag) {
        this.downFlag = downFlag;
    }

    public String getLockFlag() {
        return lockFlag;
    }

    public void setLockFlag(String lockFlag) {
        this.lockFlag = lockFlag;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    private int pageNumOffset = 0;

    public int getPageNumOffset() {
        return pageNumOffset;
    }

    public void setPageNumOffset(int pageNumOffset) {
        this.pageNumOffset = pageNumOffset;
    }

    public Boolean getPublish() {
        return isPublish == null ? false : isPublish;
    }

    public void setPublish(Boolean publish) {
        isPublish = publish;
    }

    private String voiceSplit;

    public String getVoiceSplit(Context ctx) {
        // Loads once from the VOICE_SPLIT preference, defaulting to "1". The key has no book id,
        // so every Book shares the stored value while each object keeps its own cached copy.
        if (StringUtils.isEmpty(this.voiceSplit)) {
            this.voiceSplit = PrefsUtil.getString(ctx, "VOICE_SPLIT", "1");
        }
        return voiceSplit;
    }

    public void setVoiceSplit(Context ctx, String voiceSplit) {
        // Writes the preference first and then the cache, so later getVoiceSplit calls on this
        // object skip the read.
        PrefsUtil.putString2(ctx, "VOICE_SPLIT", voiceSplit);
        this.voiceSplit = voiceSplit;
    }

    private String unitSplit;

    public String getUnitSplit(Context ctx) {
        if (StringUtils.isEmpty(this.unitSplit)) {
            // Same lazy load as getVoiceSplit, from the shared UNIT_SPLIT key, defaulting to "-1".
            this.unitSplit = PrefsUtil.getString(ctx, "UNIT_SPLIT", "-1");
        }
        return unitSplit;
    }

    public void setUnitSplit(Context ctx, String unitSplit) {
        PrefsUtil.putString2(ctx, "UNIT_SPLIT", unitSplit);
        this.unitSplit = unitSplit;
    }

    public boolean isZipNeedRefresh(Context ctx) {
        // True only when a newer version exists and a local zip version has been recorded.
        // zipVerCode 3 with local 2 gives true; local 0 gives false however large zipVerCode is.
        return this.getZipVerCode() > this.getZipVerCodeLocal() && this.getZipVerCodeLocal() > 0;
    }
}
