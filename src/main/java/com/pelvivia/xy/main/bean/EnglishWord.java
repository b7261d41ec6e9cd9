/*
 * Maps rows of the en_word table through xUtils annotations, keyed by a string index the caller
 * supplies. The text columns are stored encoded. The plain getters return that stored text, or ""
 * for null, while each getter ending in 1 decodes it with AesUtil.decryptEcb under one fixed key.
 * Audio and page number come from BaseItem. avo and audioA have no @Column, so the mapping neither
 * loads nor saves them and they exist only on the object.
 */
package com.pelvivia.xy.main.bean;

import com.pelvivia.xy.main.util.AesUtil;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "en_word")
public class EnglishWord extends BaseItem {
    /**
     * isId with autoGen = false means the database assigns no key, so index must be set before the
     * row is saved.
     */
    @Column(name = "index", isId = true, autoGen = false)
    private String index;
    @Column(name = "bookId")
    private Integer bookId;
    @Column(name = "unitId")
    private Integer unitId;
    @Column(name = "sequence")
    private Integer sequence;
    @Column(name = "english")
    private String english;
    @Column(name = "chinese")
    private String chinese;
    private String avo;
    @Column(name = "evo")
    private String evo;
    @Column(name = "pic")
    private byte[] pic;

    /**
     * Not a column either, so any audio kept here is lost when the row is reloaded.
     */
    private byte[] audioA;

    /**
     * Starts at 0, and getErrorFlag also reports a null as 0.
     */
    @Column(name = "errorFlag")
    private Integer errorFlag = 0;
    @Column(name = "isBold") // 0-正常，1-粗体
    private Integer isBold = 0;

    @Column(name = "similarOptions")
    private String similarOptions; // 加密存储，解密后多个用','分隔

    public byte[] getAudioA() {
        return audioA;
    }

    public void setAudioA(byte[] audioA) {
        this.audioA = audioA;
    }

    public String getAvo() {
        return avo == null ? "" : avo;
    }

    public void setAvo(String avo) {
        this.avo = avo;
    }

    public Integer getBookId() {
        return bookId;
    }

    public void setBookId(Integer bookId) {
        this.bookId = bookId;
    }

    public String getChinese() {
        return chinese == null ? "" : chinese;
    }

    public String getChinese1() {
        // Null returns "" without calling the decryptor, and any stored value is decrypted on
        // every call with no caching. getEnglish1, getEvo1 and getSimilarOptions1 work the same
        // way.
        return chinese == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", chinese);
    }

    public void setChinese(String chinese) {
        this.chinese = chinese;
    }

    public String getEvo() {
        return evo == null ? "" : evo;
    }

    public String getEvo1() {
        return evo == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", evo);
    }

    public void setEvo(String evo) {
        this.evo = evo;
    }

    public String getIndex() {
        return index == null ? "" : index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public byte[] getPic() {
        return pic;
    }

    public void setPic(byte[] pic) {
        this.pic = pic;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Integer getUnitId() {
        return unitId;
    }

    public void setUnitId(Integer unitId) {
        this.unitId = unitId;
    }

    public String getEnglish() {
        return english == null ? "" : english;
    }

    public String getEnglish1() {
        return english == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", english);
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public Integer getErrorFlag() {
        return errorFlag == null ? 0 : errorFlag;
    }

    public void setErrorFlag(Integer errorFlag) {
        this.errorFlag = errorFlag;
    }

    /**
     * Unboxes the field to compare it with 1, so it needs a non-null value. The field starts at 0,
     * which gives false until setIsBold(1) is called.
     */
    public boolean isBold() {
        return isBold == 1;
    }

    public void setIsBold(Integer isBold) {
        this.isBold = isBold;
    }

    public String getSimilarOptions() {
        return similarOptions == null ? "" : similarOptions;
    }

    public String getSimilarOptions1() {
        return similarOptions == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", similarOptions);
    }

    public void setSimilarOptions(String similarOptions) {
        this.similarOptions = similarOptions;
    }

    /**
     * Returns null rather than an empty array when nothing is stored. Otherwise it splits the
     * decrypted text on commas, so "apple,apply,ample" gives three options. Trailing empty pieces
     * are dropped, so "a,b," gives two.
     */
    public String[] getSimilarOptionsArray() {
        return similarOptions == null ? null : AesUtil.decryptEcb("4BI4sKdQto+0=", similarOptions).split(",");
    }
}
