package com.pelvivia.xy.main.plist;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses an XML property list with the handler it is given.
 */
public class PListParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    /**
     * @throws IllegalStateException when no handler is set
     * @throws IOException when the stream is not a well-formed plist
     */
    public void parse(InputStream stream) throws IOException {
        if (handler == null) {
            throw new IllegalStateException("no handler set");
        }
        if (stream == null) {
            throw new NullPointerException("no plist stream");
        }
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(stream, handler);
        } catch (SAXException e) {
            throw new IOException(e);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }
}
