package com.branerix.birt.server.qbr;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class StringUtilTest
{
    @Test
    public void splittingJoiningAndReplacing()
    {
        assertEquals(new Vector<String>(Arrays.asList("a", "b")), StringUtil.split(",a,,b,", ','));
        assertEquals(new Vector<String>(Arrays.asList("ab")), StringUtil.split("ab", ','));
        assertEquals(new Vector<String>(Arrays.asList("a", "", "b")), StringUtil.split("a::::b::", "::"));
        assertEquals("a;b", StringUtil.join(new String[] { "a", "b" }, ";"));
        assertEquals("", StringUtil.join((String[]) null, ";"));
        assertEquals("a+b+c", StringUtil.replace("a-b-c", "-", "+"));
        assertEquals("a+b-c", StringUtil.replace("a-b-c", "-", "+", 0, true));
        assertEquals("b", StringUtil.getStringPart("a;b;c", 2, ";"));
        assertEquals("a;b;c", StringUtil.getStringPart("a;b;c", 4, ";"));
    }

    @Test
    public void escapingForScriptsAndHtml()
    {
        assertEquals("it\\'s \\u00E9", StringUtil.escape("it's é", '\''));
        assertEquals("a//b/'", StringUtil.escape("a/b'", '\'', '/'));
        assertEquals("\"say \\\"hi\\\"\"", StringUtil.jsDoubleQuoted("say \"hi\""));
        assertEquals("['a','b\\'s']", StringUtil.jsTextArray("a\rb's"));
        assertEquals("['a','b']", StringUtil.jsTextArray("a\r\nb"));
        assertEquals("MYCOL_1", StringUtil.stringToIdentifier("my col-1"));
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#10;&lt;/a&gt;", StringUtil.normalize("<a href=\"x\">&\n</a>\u0001"));
        assertEquals("", StringUtil.normalize(null));
    }

    @Test
    public void columnLabelWidth()
    {
        assertEquals(10, StringUtil.getColumnLabelWidth("Name<br>Longer name"));
        assertEquals(4, StringUtil.getColumnLabelWidth("\"Name\""));
        assertEquals(0, StringUtil.getColumnLabelWidth(""));
    }
}
