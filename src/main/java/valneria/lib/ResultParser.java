/*
 * Pulls the text of result and message elements out of an XML response, keeping "0" and "" when
 * they are absent. finished becomes false only once the parser reaches the end of the document
 * without an exception.
 */
package valneria.lib;

public class ResultParser {

    private String result = "0";
    private String message = "";
    public volatile boolean finished = true;

    public String getResult() {
        return result;
    }

    public void parseResponse(org.xmlpull.v1.XmlPullParser parser) {
        try {
            int eventType = parser.getEventType();
            String name = null;
            String currentTag = null;
            // Keep the latest text and store it when a "result" or "message" element closes
            while (eventType != 1) {
                name = parser.getName();
                // In XmlPullParser, 3 is END_TAG and 4 is TEXT. getName is null on text events, so
                // name is read only at end tags.
                switch (eventType) {
                    case 3:
                        if (name.equals("result")) {
                            result = currentTag;
                        } else if (name.equals("message")) {
                            message = currentTag;
                        }
                        break;
                    case 4:
                        currentTag = parser.getText();
                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }
            finished = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getMessage() {
        return message;
    }
}
