/*
 * Holds the audio byte arrays and page number that the word and sentence table entities inherit as
 * xUtils database columns.
 */
package com.pelvivia.xy.main.bean;

import org.xutils.db.annotation.Column;

public class BaseItem {
    @Column(name = "audioCh")
    private byte[] audioCh;
    @Column(name = "audioE")
    private byte[] audioE;

    @Column(name = "pageNum")
    private Integer pageNum = 0;

    public byte[] getAudioCh() {
        return audioCh;
    }

    public void setAudioCh(byte[] audioCh) {
        this.audioCh = audioCh;
    }

    public byte[] getAudioE() {
        return audioE;
    }

    public void setAudioE(byte[] audioE) {
        this.audioE = audioE;
    }

    /**
     * A null page number reads as -1, while a new instance starts at 0.
     */
    public Integer getPageNum() {
        return pageNum == null ? -1 : pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }
}
