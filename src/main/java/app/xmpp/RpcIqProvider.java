package app.xmpp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses {@code <query xmlns='jabber:iq:rpc'>} into an RpcIq. The first value of the reply, a
 * struct, becomes getData(); XML-RPC values map to Java as struct to Map, array to List, string
 * to String, int (or i4) to Integer and boolean to Boolean. A value without a type is a string.
 */
public class RpcIqProvider extends IQProvider<RpcIq> {

    @Override
    public RpcIq parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        Map<String, Object> data = null;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                Object value = parseValue(parser);
                if (data == null && value instanceof Map) {
                    data = castMap(value);
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                break;
            }
        }
        return new RpcIq(data);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    /**
     * Starts on {@code <value>} and ends on its {@code </value>}.
     */
    private static Object parseValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        Object value = null;
        boolean typed = false;
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                typed = true;
                switch (parser.getName()) {
                    case "struct":
                        value = parseStruct(parser);
                        break;
                    case "array":
                        value = parseArray(parser);
                        break;
                    case "int":
                    case "i4":
                        value = Integer.parseInt(parser.nextText().trim());
                        break;
                    case "boolean":
                        value = "1".equals(parser.nextText().trim());
                        break;
                    case "string":
                        value = parser.nextText();
                        break;
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG && "value".equals(parser.getName())) {
                break;
            }
        }
        return typed ? value : text.toString();
    }

    /**
     * Starts on {@code <struct>} and ends on its {@code </struct>}.
     */
    private static Map<String, Object> parseStruct(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> struct = new LinkedHashMap<>();
        String name = null;
        Object value = null;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if ("name".equals(parser.getName())) {
                    name = parser.nextText();
                } else if ("value".equals(parser.getName())) {
                    value = parseValue(parser);
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("member".equals(parser.getName())) {
                    struct.put(name, value);
                    name = null;
                    value = null;
                } else if ("struct".equals(parser.getName())) {
                    break;
                }
            }
        }
        return struct;
    }

    /**
     * Starts on {@code <array>} and ends on its {@code </array>}.
     */
    private static List<Object> parseArray(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Object> array = new ArrayList<>();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                array.add(parseValue(parser));
            } else if (event == XmlPullParser.END_TAG && "array".equals(parser.getName())) {
                break;
            }
        }
        return array;
    }
}
