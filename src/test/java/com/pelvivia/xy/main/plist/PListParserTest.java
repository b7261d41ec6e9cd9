/*
 * Checks that PListParser, driven by a PListXMLHandler, turns XML plists shaped like a book's
 * config, catalog and rect files into nested Dict and PListString objects. It also checks that
 * each kind of bad input fails with a distinct exception type. parse wraps a body in the plist
 * header and reads the root element back from the handler as a Dict.
 */
package com.pelvivia.xy.main.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvivia.xy.main.plist.domain.Dict;
import com.pelvivia.xy.main.plist.domain.PListString;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PListParserTest {

    /**
     * The body goes inside the full XML and DOCTYPE header. The handler must be set before parse,
     * and the result is read back from that same handler.
     */
    private static Dict parse(String body) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">" + body + "</plist>";
        PListParser parser = new PListParser();
        parser.setHandler(new PListXMLHandler());
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return (Dict) parser.getHandler().getPlist().getRootElement();
    }

    @Test
    public void readsConfigCatalogAndRectsAsThePageReaderWalksThem() throws IOException {
        Dict config = parse("<dict><key>PageCount</key><string>3</string><key>SCRY</key><string>1024</string>"
                + "<key>LocalPathFlag</key><string>yy3a</string><key>Voice</key><string>1</string></dict>");
        // getConfiguration returns the element stored under a key; an absent key and the empty key
        // both give null.
        assertEquals("3", config.getConfiguration("PageCount").getValue());
        assertEquals("yy3a", config.getConfiguration("LocalPathFlag").getValue());
        assertNull(config.getConfiguration("UnitSplit"));
        assertNull(config.getConfiguration(""));

        Dict catalog = parse("<dict><key>unitname</key><dict><key>unitname - 1</key><string>Unit 1</string></dict>"
                + "<key>unit - 1</key><dict><key>lesson - 0</key><string>Lesson 1#0</string>"
                + "<key>lesson - 1</key><string>Lesson 2#2</string></dict></dict>");
        // Nested dicts come back as Dict values in getConfigMap, keyed by the raw key text with
        // its spaces kept.
        Map catalogMap = catalog.getConfigMap();
        assertEquals(2, catalogMap.size());
        assertEquals("Unit 1", ((PListString) ((Dict) catalogMap.get("unitname")).getConfigMap().get("unitname - 1")).getValue());
        Map lessons = ((Dict) catalogMap.get("unit - 1")).getConfigMap();
        assertEquals(2, lessons.size());
        assertEquals("Lesson 2#2", ((PListString) lessons.get("lesson - 1")).getValue());

        Dict rects = parse("<dict><key>Page0</key><dict><key>rect0</key><string>100,200,500,60-0.0-1.2-2.5-Hello</string></dict>"
                + "<key>Page1</key><dict/></dict>");
        Map pages = rects.getConfigMap();
        assertEquals(2, pages.size());
        assertEquals("100,200,500,60-0.0-1.2-2.5-Hello",
                ((PListString) ((Dict) pages.get("Page0")).getConfigMap().get("rect0")).getValue());
        assertTrue(((Dict) pages.get("Page1")).getConfigMap().isEmpty());
    }

    @Test
    public void badInputFailsWithTheExceptionsThePageReaderCatches() throws IOException {
        PListParser parser = new PListParser();
        // parse throws IllegalStateException when no handler is set, even for empty input.
        try {
            parser.parse(new ByteArrayInputStream(new byte[0]));
            throw new AssertionError("no handler must fail");
        } catch (IllegalStateException expected) {
        }
        parser.setHandler(new PListXMLHandler());
        try {
            // A null stream gives NullPointerException and a truncated document an IOException, so
            // callers must catch three exception types.
            parser.parse(null);
            throw new AssertionError("a missing file must fail");
        } catch (NullPointerException expected) {
        }
        try {
            parser.parse(new ByteArrayInputStream("<plist><dict><key>a</key>".getBytes(StandardCharsets.UTF_8)));
            throw new AssertionError("a broken plist must fail");
        } catch (IOException expected) {
        }
    }
}
