/*
 * Feeds a short reply through the platform pull parser into ResultParser. It then checks the
 * result and message texts the parser keeps, and that its finished flag is still false after this
 * reply.
 */
package valneria.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class ResultParserTest {

    @Test
    public void keepsTheResultAndMessageOfTheServersReply() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<reply><result>3</result><message>expired</message></reply>"));
        ResultParser resultParser = new ResultParser();
        resultParser.parseResponse(parser);
        assertEquals("3", resultParser.getResult());
        assertEquals("expired", resultParser.getMessage());
        assertFalse(resultParser.finished);
    }
}
