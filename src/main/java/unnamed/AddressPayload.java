/*
 * Holds an address and a payload text and converts them to and from a flat tag format,
 * <Address>…</Address> followed by <PayloadText>…</PayloadText>. toXml concatenates the values as
 * they are, and parse takes each value from between the first start tag and the first end tag of
 * its pair.
 */
package unnamed;

public final class AddressPayload {
    private String payloadText;
    private String address;
    private static String addressStartTag = "<Address>";
    private static String addressEndTag = "</Address>";
    private static String payloadStartTag = "<PayloadText>";
    private static String payloadEndTag = "</PayloadText>";

    public AddressPayload() {
    }

    private AddressPayload(String address, String payloadText) {
        this.address = address;
        this.payloadText = payloadText;
    }

    public final void setPayloadText(String payloadText) {
        this.payloadText = payloadText;
    }

    public final String getPayloadText() {
        return this.payloadText;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getAddress() {
        return this.address;
    }

    public final String toXml() {
        return addressStartTag + this.address + addressEndTag + payloadStartTag + this.payloadText + payloadEndTag;
    }

    /**
     * For "<Address>a</Address><PayloadText>b</PayloadText>" the address is "a" and the payload
     * "b". If either tag pair is missing the result is null, and an end tag placed before its
     * start tag makes substring throw.
     */
    public static AddressPayload parse(String xml) {
        AddressPayload result = null;
        String address = null;
        String payloadText = null;
        if (xml.indexOf(addressStartTag, 0) >= 0 && xml.indexOf(addressEndTag, 0) >= 0) {
            address = xml.substring(xml.indexOf(addressStartTag, 0) + addressStartTag.length(), xml.indexOf(addressEndTag, 0));
        }

        if (xml.indexOf(payloadStartTag, 0) >= 0 && xml.indexOf(payloadEndTag, 0) >= 0) {
            payloadText = xml.substring(xml.indexOf(payloadStartTag, 0) + payloadStartTag.length(), xml.indexOf(payloadEndTag, 0));
        }

        if (address != null && payloadText != null) {
            result = new AddressPayload(address, payloadText);
        }

        return result;
    }
}
