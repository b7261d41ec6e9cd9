package com.pelvivia.xy.main.plist.domain;

/**
 * One element of a property list: a dict or a string.
 */
public abstract class PListObject {
}
