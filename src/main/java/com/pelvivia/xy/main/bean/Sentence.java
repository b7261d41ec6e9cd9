/*
 * Maps rows of the en_sentence table through xUtils, keyed by a string index the caller supplies,
 * with audio and page number inherited from BaseItem. The chinese, english, answer and
 * similarOptions columns hold encoded text. The plain getters return it as stored, or "" for null,
 * and the getters ending in 1 decode it with AesUtil.decryptEcb under a fixed key. bookId, unitId
 * and sequence are returned as stored and may be null.
 */
package com.pelvivia.xy.main.bean;

import com.pelvivia.xy.main.util.AesUtil;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "en_sentence")
public class Sentence extends BaseItem {
    @Column(name = "index", isId = true, autoGen = false)
    private String index;
    @Column(name = "bookId")
    private Integer bookId;
    @Column(name = "unitId")
    private Integer unitId;
    @Column(name = "sequence")
    private Integer sequence;
    @Column(name = "chinese")
    private String chinese;
    @Column(name = "english")
    private String english;
    @Column(name = "answer")
    private String answer;
    /**
     * Defaults to 0, and the getter also turns a null into 0, so callers can compare it without a
     * null check.
     */
    @Column(name = "errorFlag")
    private Integer errorFlag = 0;

    /**
     * Stored encoded like the other text columns. Read it through getSimilarOptions1 or
     * getSimilarOptionsArray to get the decrypted, comma-separated list.
     */
    @Column(name = "similarOptions")
    private String similarOptions;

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
        return chinese == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", chinese);
    }

    public void setChinese(String chinese) {
        this.chinese = chinese;
    }

    public String getAnswer() {
        return answer == null ? "" : answer;
    }

    /**
     * The answer is decrypted on each call, and a null column gives "" without touching the
     * decryptor.
     */
    public String getAnswer1() {
        return answer == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", answer);
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getIndex() {
        return index == null ? "" : index;
    }

    public void setIndex(String index) {
        this.index = index;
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
     * Null when no options are stored, unlike getSimilarOptions1, which returns "". Otherwise the
     * decrypted text is split on commas, so "go,goes" yields two entries.
     */
    public String[] getSimilarOptionsArray() {
        return similarOptions == null ? null : AesUtil.decryptEcb("4BI4sKdQto+0=", similarOptions).split(",");
    }
}
