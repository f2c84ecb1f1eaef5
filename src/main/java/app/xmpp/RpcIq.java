package app.xmpp;

import java.util.Collection;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

/**
 * An XML-RPC call or reply carried in an IQ (XEP-0009, {@code <query xmlns='jabber:iq:rpc'>}).
 * A call names the server command and passes its parameters as one struct:
 * {@code <methodCall><methodName>command</methodName><params><param><value><struct>...}.
 * A reply is a {@code <methodResponse>} whose single param is a struct, available as getData().
 * Values travel as struct (Map), array (Collection), string, int and boolean.
 */
public class RpcIq extends IQ {
    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "jabber:iq:rpc";

    private String methodName;
    private Map<String, ?> params;
    private Map<String, Object> data;

    /**
     * A call of the server command methodName with the given parameters, sent as type set.
     */
    public RpcIq(String methodName, Map<String, ?> params) {
        super(ELEMENT, NAMESPACE);
        this.methodName = methodName;
        this.params = params;
        setType(Type.set);
    }

    /**
     * A reply whose struct is data.
     */
    public RpcIq(Map<String, Object> data) {
        super(ELEMENT, NAMESPACE);
        this.data = data;
    }

    /**
     * The reply's struct, or null for a call.
     */
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (methodName != null) {
            xml.openElement("methodCall");
            xml.element("methodName", methodName);
            xml.openElement("params");
            xml.openElement("param");
            appendValue(xml, params);
            xml.closeElement("param");
            xml.closeElement("params");
            xml.closeElement("methodCall");
        } else {
            xml.openElement("methodResponse");
            xml.openElement("params");
            xml.openElement("param");
            appendValue(xml, data);
            xml.closeElement("param");
            xml.closeElement("params");
            xml.closeElement("methodResponse");
        }
        return xml;
    }

    /**
     * Writes one {@code <value>}. Integers become int, booleans boolean, maps struct, collections
     * array, and anything else its text as string.
     */
    private static void appendValue(IQChildElementXmlStringBuilder xml, Object value) {
        xml.openElement("value");
        if (value instanceof Integer) {
            xml.element("int", value.toString());
        } else if (value instanceof Boolean) {
            xml.element("boolean", (Boolean) value ? "1" : "0");
        } else if (value instanceof Map) {
            xml.openElement("struct");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                xml.openElement("member");
                xml.element("name", String.valueOf(entry.getKey()));
                appendValue(xml, entry.getValue());
                xml.closeElement("member");
            }
            xml.closeElement("struct");
        } else if (value instanceof Collection) {
            xml.openElement("array");
            xml.openElement("data");
            for (Object item : (Collection<?>) value) {
                appendValue(xml, item);
            }
            xml.closeElement("data");
            xml.closeElement("array");
        } else {
            xml.openElement("string");
            xml.escape(String.valueOf(value));
            xml.closeElement("string");
        }
        xml.closeElement("value");
    }
}
