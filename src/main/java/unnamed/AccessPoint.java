/*
 * Models one scanned access point as a ScanEntry identified by a long id, with an index that
 * starts at -1, a type code and a GeoPoint. The id comes from a number or from a hex string, and
 * both toString and getKey render it as "0," plus twelve zero-padded hex digits. binaryWrite and
 * copy both read the position, so it must be set before either is called.
 */
package unnamed;

import java.io.IOException;

public final class AccessPoint implements ScanEntry {
    long id;
    private int channel = -1;
    private GeoPoint position;
    int type = 0;

    public AccessPoint(long id) {
        this.id = id;
    }

    /**
     * A 16-character BSSID has its first four characters dropped, so "0000001122334455" is parsed
     * as hex "001122334455"; any other length is parsed whole, and non-hex text throws
     * NumberFormatException.
     */
    public AccessPoint(String bssid) {
        if (bssid.length() == 16) {
            bssid = bssid.substring(4);
        }

        this.id = Long.parseLong(bssid, 16);
    }

    public final boolean isSameAs(ScanEntry other) {
        if (other instanceof AccessPoint) {
            AccessPoint point;
            if ((point = (AccessPoint)other).id == this.id) {
                return true;
            }
        }

        return false;
    }

    public final long getId() {
        return this.id;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }

    public final void setIndex(int index) {
        this.channel = index;
    }

    public final int getIndex() {
        return this.channel;
    }

    public final void setLocation(GeoPoint position) {
        this.position = position;
    }

    public final GeoPoint getLocation() {
        return this.position;
    }

    public final int getSignalStrength() {
        return 0;
    }

    public final String toString() {
        return "0," + toPaddedHex(this.id);
    }

    public final String getKey() {
        return "0," + toPaddedHex(this.id);
    }

    /**
     * The position is duplicated through its own copy method rather than shared, and a null
     * position throws NullPointerException here.
     */
    public final ScanEntry copy() {
        AccessPoint accessPoint = new AccessPoint(this.id);
        accessPoint.channel = this.channel;
        accessPoint.type = this.type;
        accessPoint.position = this.position.copy();
        return accessPoint;
    }

    /**
     * Adds leading zeros up to twelve lowercase digits, so 0xABC gives "000000000abc"; longer
     * results are left as they are.
     */
    private static String toPaddedHex(long value) {
        String hexString = Long.toString(value, 16);
        int length = hexString.length();

        for(int i = 0; i < 12 - length; ++i) {
            hexString = "0" + hexString;
        }

        return hexString;
    }

    /**
     * Cuts the padded hex into six two-character groups joined by hyphens, so 0x1122334455 gives
     * "00-11-22-33-44-55".
     */
    private static String formatMac(long value) {
        String mac = "";
        String hexString = toPaddedHex(value);

        for(int i = 0; i < 6; ++i) {
            mac = mac + hexString.substring(i << 1, i + 1 << 1) + "-";
        }

        return mac.substring(0, mac.length() - 1);
    }

    public final void binaryWrite(DataWriter dataWriter) {
        try {
            dataWriter.writeEncodedDouble(this.position.getLatitude());
            dataWriter.writeEncodedDouble(this.position.getLongitude());
            dataWriter.writeEncodedDouble(this.position.getPrecision());
            dataWriter.writeRawByte((byte)0);
            // Unlike the coordinates, which use the writer's encoded-double format, the id goes
            // straight to the underlying stream after the ByteConversions round trip.
            dataWriter.out.writeLong(ByteConversions.bytesToLong(ByteConversions.reverseBytes(ByteConversions.longToBytes(this.id))));
            dataWriter.writeRawByte((byte)this.type);
        } catch (IOException e) {
            System.out.println("[AccessPoint] ioexception in binaryWrite: " + e.getMessage());
        }

    }
}
