/*
 * Maps rows of the cn_word table through xUtils, keyed by a string index the caller supplies, with
 * audio and page number from BaseItem. Unlike the English entities, most plain getters here pass
 * null straight through. Only similarOptions falls back to "". character, pinyin, word, sentence
 * and similarOptions each have a getter ending in 1 that decodes them with AesUtil.decryptEcb
 * under a fixed key, and returns "" for null. isShizi and isXiezi are stored as integers and read
 * as booleans, treating null as false. isChecked has no @Column and only tracks selection on the
 * object.
 */
package com.pelvivia.xy.main.bean;

import com.pelvivia.xy.main.util.AesUtil;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "cn_word")
public class Word extends BaseItem {
    /**
     * Key set by the caller rather than generated, and getIndex returns null if it was never set.
     */
    @Column(name = "index", isId = true, autoGen = false)
    private String index;
    @Column(name = "bookId")
    private Integer bookId;
    @Column(name = "unitId")
    private Integer unitId;
    @Column(name = "sequence")
    private Integer sequence;
    @Column(name = "lessonName")
    private String lessonName;
    @Column(name = "character")
    private String character;
    @Column(name = "pinyin")
    private String pinyin;
    @Column(name = "strokeNum")
    private Integer strokeNum;
    @Column(name = "word")
    private String word;
    /**
     * synonym and antonym have no decrypting getter, so callers only get the stored text.
     */
    @Column(name = "synonym")
    private String synonym;
    @Column(name = "antonym")
    private String antonym;
    @Column(name = "sentence")
    private String sentence;
    /**
     * Starts at 0, but getErrorFlag returns null unchanged if null was set or loaded, so callers
     * must check before unboxing.
     */
    @Column(name = "errorFlag")
    private Integer errorFlag = 0;
    @Column(name = "isShizi")
    private Integer isShizi; // 0-否，1-是
    @Column(name = "isXiezi")
    private Integer isXiezi; // 0-否，1-是

    @Column(name = "similarOptions")
    private String similarOptions; // 加密存储，解密后多个用','分隔

    private boolean isChecked = true; // 记录当前字/词是否被选中

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public Integer getBookId() {
        return bookId;
    }

    public void setBookId(Integer bookId) {
        this.bookId = bookId;
    }

    public Integer getUnitId() {
        return unitId;
    }

    public void setUnitId(Integer unitId) {
        this.unitId = unitId;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public String getLessonName() {
        return lessonName;
    }

    public void setLessonName(String lessonName) {
        this.lessonName = lessonName;
    }

    public String getCharacter() {
        return character;
    }

    /**
     * Null returns "" without calling the decryptor; any other stored value is decrypted on each
     * call.
     */
    public String getCharacter1() {
        return character == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", character);
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public String getPinyin() {
        return pinyin;
    }

    /**
     * Same decoding as getCharacter1, applied to the pinyin column.
     */
    public String getPinyin1() {
        return pinyin == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", pinyin);
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public Integer getStrokeNum() {
        return strokeNum;
    }

    public void setStrokeNum(Integer strokeNum) {
        this.strokeNum = strokeNum;
    }

    public String getWord() {
        return word;
    }

    /**
     * Same decoding for the word column; getSentence1 below follows the same rule.
     */
    public String getWord1() {
        return word == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", word);
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getSynonym() {
        return synonym;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    public String getAntonym() {
        return antonym;
    }

    public void setAntonym(String antonym) {
        this.antonym = antonym;
    }

    public String getSentence() {
        return sentence;
    }

    public String getSentence1() {
        return sentence == null ? "" : AesUtil.decryptEcb("4BI4sKdQto+0=", sentence);
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public Integer getErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(Integer errorFlag) {
        this.errorFlag = errorFlag;
    }

    public Integer getIsShizi() {
        return isShizi;
    }

    /**
     * A null column counts as false, and only the value 1 counts as true, so 0, 2 and any other
     * value all give false.
     */
    public boolean isShizi() {
        if (isShizi == null) return false;
        return isShizi == 1;
    }

    public void setIsShizi(Integer isShizi) {
        this.isShizi = isShizi;
    }

    public Integer getIsXiezi() {
        return isXiezi;
    }

    /**
     * Same rule as isShizi: null or any value other than 1 gives false.
     */
    public boolean isXiezi() {
        if (isXiezi == null) return false;
        return isXiezi == 1;
    }

    public void setIsXiezi(Integer isXiezi) {
        this.isXiezi = isXiezi;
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
     * Returns null, not an empty array, when nothing is stored. Otherwise it splits the decrypted
     * text on commas, so "大,太,犬" gives three options and a trailing comma adds no empty entry.
     */
    public String[] getSimilarOptionsArray() {
        return similarOptions == null ? null : AesUtil.decryptEcb("4BI4sKdQto+0=", similarOptions).split(",");
    }

    /**
     * Reports the in-memory selection flag, which is true for a freshly constructed Word.
     */
    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Changes only this object. The flag is not a column, so saving the row does not record it.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
