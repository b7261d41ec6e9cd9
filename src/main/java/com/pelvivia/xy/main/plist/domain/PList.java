package com.pelvivia.xy.main.plist.domain;

/**
 * A parsed property list: the element directly under &lt;plist&gt;.
 */
public class PList {
    private PListObject rootElement;

    public PListObject getRootElement() {
        return rootElement;
    }

    public void setRootElement(PListObject rootElement) {
        this.rootElement = rootElement;
    }
}
