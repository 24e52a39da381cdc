package unnamed;

import java.io.IOException;

/**
 * Scan entry for a cell. Its signal strength is its kind: 1 for a GSM cell, 2 or 3 for cells that
 * also carry an alternative id (see LocationTracker2.onRecordsReceived).
 */
public final class CellTower implements ScanEntry {
    private int mnc;
    private int mcc;
    private int lac;
    private int cellId;
    int altCellId = 0;
    int type = 1;
    private int index = -1;
    private GeoPoint position;

    public CellTower(int mnc, int mcc, int lac, int cellId) {
        this.mnc = mnc;
        this.mcc = mcc;
        this.lac = lac;
        this.cellId = cellId;
    }

    public final int getMcc() {
        return mcc;
    }

    public final int getMnc() {
        return mnc;
    }

    public final int getLac() {
        return lac;
    }

    public final int getCellId() {
        return cellId;
    }

    public final int getAltCellId() {
        return altCellId;
    }

    public final int getSignalStrength() {
        return type;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final boolean isSameAs(ScanEntry other) {
        return other instanceof CellTower && other.toString().equals(toString());
    }

    public final void setLocation(GeoPoint position) {
        this.position = position;
    }

    public final GeoPoint getLocation() {
        return position;
    }

    /**
     * "type,mcc,mnc,lac,cellid", so a GSM cell gives "1,310,26,1234,5678". getKey returns the same
     * text.
     */
    public final String toString() {
        return type + "," + mcc + "," + mnc + "," + lac + "," + cellId;
    }

    public final String getKey() {
        return toString();
    }

    public final ScanEntry copy() {
        CellTower cell = new CellTower(mnc, mcc, lac, cellId);
        cell.altCellId = altCellId;
        cell.type = type;
        cell.index = index;
        cell.position = position.copy();
        return cell;
    }

    /**
     * Writes latitude, longitude, precision, the kind byte, then mcc, mnc, lac and cell id, each
     * through the ByteConversions byte reversal, as AccessPoint writes its id.
     */
    public final void binaryWrite(DataWriter dataWriter) {
        try {
            dataWriter.writeEncodedDouble(position.getLatitude());
            dataWriter.writeEncodedDouble(position.getLongitude());
            dataWriter.writeEncodedDouble(position.getPrecision());
            dataWriter.writeRawByte((byte)type);
            int[] ids = {mcc, mnc, lac, cellId};
            for (int i = 0; i < ids.length; i++) {
                dataWriter.out.writeInt(ByteConversions.bytesToInt(ByteConversions.reverseBytes(ByteConversions.intToBytes(ids[i]))));
            }
        } catch (IOException e) {
            System.out.println("[CellTower] ioexception in binaryWrite: " + e.getMessage());
        }
    }
}
