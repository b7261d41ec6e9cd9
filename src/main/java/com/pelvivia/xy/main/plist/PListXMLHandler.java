/*
 * Builds a PList while a SAX parser walks the document. Each element's text is collected between
 * its start and end events. A key's text is held until the next value arrives, and open dicts sit
 * on a stack so that each value goes into the innermost one. startDocument resets this state, so
 * the handler can be reused for another parse.
 */
package com.pelvivia.xy.main.plist;

import com.pelvivia.xy.main.plist.domain.Dict;
import com.pelvivia.xy.main.plist.domain.PList;
import com.pelvivia.xy.main.plist.domain.PListObject;
import com.pelvivia.xy.main.plist.domain.PListString;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * SAX handler that builds a PList from &lt;dict&gt;, &lt;key&gt; and scalar elements.
 */
public class PListXMLHandler extends DefaultHandler {
    private PList plist;
    /**
     * Open dicts, innermost on top. When it is empty, the next value belongs at root level.
     */
    private final Deque<Dict> dicts = new ArrayDeque<Dict>();
    private final StringBuilder text = new StringBuilder();
    private String pendingKey;

    public PList getPlist() {
        return plist;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // The plist DTD is never fetched.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() {
        plist = new PList();
        dicts.clear();
        pendingKey = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The text is reset at each start, so a value collects only its own characters and not the
        // whitespace before a nested element.
        text.setLength(0);
        if ("dict".equals(qName)) {
            Dict dict = new Dict();
            // The dict is attached before it is pushed, so a nested dict lands in its parent and
            // not in itself.
            attach(dict);
            dicts.push(dict);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ("dict".equals(qName)) {
            dicts.pop();
        } else if ("key".equals(qName)) {
            // The key stays pending until the next value element or dict consumes it.
            pendingKey = text.toString();
        } else if (!"plist".equals(qName) && !"array".equals(qName)) {
            attach(new PListString(text.toString()));
        }
        text.setLength(0);
    }

    private void attach(PListObject object) {
        // Only the first root-level value becomes the root element; any later value outside a dict
        // is dropped.
        if (dicts.isEmpty()) {
            if (plist.getRootElement() == null) {
                plist.setRootElement(object);
            }
        } else if (pendingKey != null) {
            // A value with no pending key is dropped, and each key is cleared after one use. For
            // example, with a key followed by an array of two strings, only the first string is
            // stored.
            dicts.peek().put(pendingKey, object);
            pendingKey = null;
        }
    }
}
