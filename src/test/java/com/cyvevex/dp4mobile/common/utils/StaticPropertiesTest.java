/*
 * Loads properties text straight from a string through a subclass that serves it as the stream,
 * then checks how StaticProperties parses it: the later of two duplicate keys wins, values split
 * at the first '=', escapes are decoded, '#' comment lines are dropped, and a line without '=' is
 * refused.
 */
package com.cyvevex.dp4mobile.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class StaticPropertiesTest {

    private static StaticProperties load(String text) throws Exception {
        StaticProperties p = new StaticProperties() {
            @Override
            protected InputStream openStream() {
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }
        };
        // Installs the freshly loaded object as the shared instance so that the static
        // StaticProperties.lookup reads these properties.
        StaticProperties.instance = p;
        p.loadFromResource();
        return p;
    }

    @Test
    public void readsSplashSettingsWithCommentsEscapesAndUnicode() throws Exception {
        StaticProperties p = load("# splash\nsplashscreenImage = splash.png\r\n"
                + "splashscreenBackgroundColor=#FFFFFF # not a comment?\nurl=a=b\n"
                + "name=caf\\u00e9\\tx\nsplashscreenImage=other.png");
        // splashscreenImage is set twice in the text; the later line, other.png, replaces
        // splash.png.
        assertEquals("other.png", StaticProperties.lookup("splashscreenImage"));
        assertEquals("a=b", p.get("url"));
        assertEquals("caf\u00e9\tx", p.get("name"));
        // a '#' inside a line starts a comment that ends the line
        assertEquals("", p.get("splashscreenBackgroundColor"));
        assertFalse(p.containsKey("# splash"));
    }

    @Test(expected = com.cyvevex.dp4mobile.common.exception.CodedException.class)
    public void lineWithoutEqualsIsRefused() throws Exception {
        load("splashscreenImage\n");
    }
}
