package unnamed;

import java.util.Vector;

/**
 * One request to the server. verb "GET" sends the parameters in the query of url + operation,
 * "POST" as a form body to the same address, "SOAP" as an envelope for operation to url, whose
 * answer is reduced to the operation's result text. The platform subclass does the exchange.
 */
public abstract class SoapClient {
    private static final String NAMESPACE = "http://tempuri.org/";
    String url;
    String operation;
    String verb = "GET";
    ResponseListener listener;
    String status;
    private long timestamp;
    private Vector params = new Vector();
    protected Vector headers = new Vector();

    /**
     * Sends one HTTP request; the answer's body, or null when there was none to read.
     */
    protected abstract byte[] exchange(String method, String address, byte[] body) throws Exception;

    public final void addParam(String name, String value) {
        params.addElement(name);
        params.addElement(value == null ? "" : value);
    }

    public final void setHeader(String name, String value) {
        headers.addElement(name);
        headers.addElement(value);
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * The answer in data with length 0, or length PacketData.FAILED when the exchange failed.
     * The argument is not used.
     */
    public final PacketData execute(boolean flag) {
        try {
            if (verb.equals("SOAP")) {
                setHeader("Content-Type", "text/xml; charset=utf-8");
                setHeader("SOAPAction", "\"" + NAMESPACE + operation + "\"");
                String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                        + operation + " xmlns=\"" + NAMESPACE + "\">";
                for (int i = 0; i < params.size(); i += 2) {
                    body += "<" + params.elementAt(i) + ">" + XmlEscaper.escape((String)params.elementAt(i + 1), 1) + "</" + params.elementAt(i) + ">";
                }
                body += "</" + operation + "></soap:Body></soap:Envelope>";
                return answer(resultOf(new String(exchange("POST", url, body.getBytes("UTF-8")), "UTF-8")).getBytes("UTF-8"));
            }
            if (verb.equals("POST")) {
                setHeader("Content-Type", "application/x-www-form-urlencoded");
                return answer(exchange("POST", url + operation, formData().getBytes()));
            }
            return answer(exchange("GET", url + operation + "?" + formData(), null));
        } catch (Exception e) {
            System.out.println(e.toString());
            PacketData failed = new PacketData();
            failed.length = PacketData.FAILED;
            return failed;
        }
    }

    public final PacketData sendGet(String address) {
        try {
            return answer(exchange("GET", address, null));
        } catch (Exception e) {
            System.out.println(e.toString());
            return null;
        }
    }

    private static PacketData answer(byte[] data) {
        PacketData packet = new PacketData();
        if (data != null) {
            packet.data = data;
        }
        return packet;
    }

    /**
     * The text of the <operationResult> element, unescaped; "" when there is none.
     */
    private String resultOf(String envelope) {
        int start = envelope.indexOf("<" + operation + "Result>");
        int end = envelope.indexOf("</" + operation + "Result>");
        if (start < 0 || end < start) {
            return "";
        }
        String text = envelope.substring(start + operation.length() + 8, end);
        return Utils.replace(Utils.replace(Utils.replace(text, "&lt;", "<"), "&gt;", ">"), "&amp;", "&");
    }

    private String formData() {
        String data = "";
        for (int i = 0; i < params.size(); i += 2) {
            data += (i == 0 ? "" : "&") + encode((String)params.elementAt(i)) + "=" + encode((String)params.elementAt(i + 1));
        }
        return data;
    }

    /**
     * Form encoding of the UTF-8 bytes: letters, digits and "-_.*" stay, a space becomes '+'.
     */
    private static String encode(String text) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            char c = (char)(bytes[i] & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                out.append(c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                out.append('%').append(Utils.toHex(new byte[] {bytes[i]}));
            }
        }
        return out.toString();
    }
}
