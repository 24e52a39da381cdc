/*
 * Keeps scan entries in the RMS record store "records". add serializes one entry through its
 * binaryWrite into a new record, toBytes joins all records into one array for upload, and
 * deleteAll empties the store afterwards. Failures are printed rather than thrown: add gives
 * false, getCount gives 0, and toBytes returns what it has read so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The contributed scan records waiting for upload, one RMS record each in the layout of their
 * binaryWrite.
 */
public final class ScanRecordStore {
    private RecordStore store = null;

    public ScanRecordStore() {
        try {
            // true creates the store when it is absent. If opening fails, store stays null, and
            // each method's catch then returns its failure value.
            store = RecordStore.openRecordStore("records", true);
        } catch (Exception e) {
            System.out.println("Error opening DB");
        }
    }

    public final boolean add(ScanEntry entry) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            entry.binaryWrite(new DataWriter(new DataOutputStream(bytes)));
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            return true;
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    /**
     * How many records are kept.
     */
    public final int getCount() {
        try {
            return store.getNumRecords();
        } catch (Exception e) {
            return 0;
        }
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // With no filter or comparator the record order is unspecified. Records are joined
            // without separators, so a reader must know each record's length from its layout.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                bytes.write(records.nextRecord());
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return bytes.toByteArray();
    }

    /**
     * Called once the records are uploaded: deletes them all; false if one could not be deleted.
     */
    public final boolean deleteAll() {
        boolean result = true;
        try {
            // false keeps the enumeration from tracking changes, so deleting records while
            // stepping through the ids does not disturb it.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            result = false;
        }
        return result;
    }
}
