package com.pelvivia.xy.main.plist.domain;

/**
 * A plist &lt;string&gt; (other scalar elements such as &lt;integer&gt; are kept as their text too).
 */
public class PListString extends PListObject {
    private String value;

    public PListString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
