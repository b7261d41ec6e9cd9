// Stand-in for Facebook Conceal 1.1.3 (com.facebook.conceal:conceal): the name a cipher text is
// bound to (authenticated, not encrypted).
package com.facebook.crypto;

import java.nio.charset.Charset;

public class Entity {
    private final byte[] bytes;

    /** The old form: the name as UTF-16. */
    public Entity(String name) {
        this(name.getBytes(Charset.forName("UTF-16")));
    }

    private Entity(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** The name as UTF-8. */
    public static Entity create(String name) {
        return new Entity(name.getBytes(Charset.forName("UTF-8")));
    }
}
