/*
 * Stores string and byte-array values under string keys in a MIDP RecordStore. Each record holds
 * the key as a length-prefixed UTF string, followed by the value: another UTF string or raw bytes.
 * openStore must run first to set the store that every other method uses. Reads and writes scan
 * the records one by one and compare each leading key; findRecordId supplies the id to overwrite
 * or delete. Failures are printed and reported as null, -1 or false instead of being thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsStore implements KeyValueStore {

   
    private String prefix;

    private RecordStore store = null;
    
    private int recordCount;

    private int flags;

    public final void openStore(String name) {

        try {
            // The given name gets "settings_store" appended, so "app" opens "appsettings_store";
            // the true flag creates the store if it is absent. If opening fails, store stays null,
            // and later calls print the resulting exception from their catch blocks.
            store = RecordStore.openRecordStore(name+"settings_store", true);
        } catch (Exception ie) {
            System.out.println("Error opening DB");
        }
    }
    public final void clear(String key) {

        try {
            int id = findRecordId(key);
            // An id of -1 means no record has this key, so clearing an absent key does nothing and
            // reports nothing.
            if(id != -1) store.deleteRecord(id);
        } catch (Exception ie) {
            System.out.println("Error Deleting record");
        }
    }
    public final String getString(String key){
    
    String result = null;
        
        RecordEnumeration enumRecord = null;
        
        ByteArrayInputStream bais = null;
        
        DataInputStream dis = null;
        
        
        try {
            String k = null;
            // With no filter or comparator the visiting order is left to the platform, so if two
            // records ever shared a key, the first one visited would win.
            enumRecord = store.enumerateRecords(null, null, false);
            
            while (enumRecord.hasNextElement()) {
                try {
                     
                     bais = new ByteArrayInputStream(store.getRecord(enumRecord.nextRecordId()));
                     dis = new DataInputStream(bais);
                } catch (Exception ex) {
                    System.out.println(ex);
                }
               
                // Every record begins with its key, whichever put method wrote it, so this read
                // works on all records.
                k = dis.readUTF();
                if(k.equals(key)){
                   // Reads the value as a second UTF string, the layout that putString writes.
                   result = dis.readUTF();
                   break;
                }
                
            } 
            // Releases the enumeration's resources once the scan has finished.
            enumRecord.destroy();
            if(dis != null)
                dis.close();
            if(bais != null)
                bais.close();
            
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return result;
        
    }
    public final byte[] getBytes(String key){
    
        byte[] result = null;
        
        RecordEnumeration enumRecord = null;
        
        ByteArrayInputStream bais = null;
        
        DataInputStream dis = null;
        
        
        try {
            String k = null;
            enumRecord = store.enumerateRecords(null, null, false);
            
            while (enumRecord.hasNextElement()) {
                try {
                     bais = new ByteArrayInputStream(store.getRecord(enumRecord.nextRecordId()));
                     dis = new DataInputStream(bais);
                   
                } catch (Exception ex) {
                    System.out.println(ex);
                }
                k = dis.readUTF();
                if(k.equals(key)){
                   // the rest of the record after the key is the stored value
                   result = new byte[dis.available()];
                   // For a ByteArrayInputStream, available() is exactly the number of bytes left,
                   // so one read fills the array. For example, key "k" takes 3 bytes (a 2-byte
                   // length plus 1), so a 7-byte record yields a 4-byte value.
                   dis.read(result);
                   break;
                }
                
            }  
            enumRecord.destroy();
            
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return result;
   
    }
    
    /**
     * Returns the id of the record whose leading UTF key equals the given key,
     * or -1 if there is none.
     */
    private int findRecordId(String key){
    
        int result = -1;
        
        RecordEnumeration enumRecord = null;
        
        ByteArrayInputStream bais = null;
        
        DataInputStream dis = null;
        
        int id = -1;
        
        
        try {
            String k = null;
            enumRecord = store.enumerateRecords(null, null, false);
           
            while (enumRecord.hasNextElement()) {
                // The id is kept before the record is read so that it can be returned on a match.
                id = enumRecord.nextRecordId();
                try {
                     bais = new ByteArrayInputStream(store.getRecord(id));
                     dis = new DataInputStream(bais);
                 } catch (Exception ex) {
                    System.out.println(ex);
                }
                k = dis.readUTF();
                if(k.equals(key)){
                   result = id;
                   break;
                }
                
            } 
            enumRecord.destroy();
            
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return result;
       
    }
    /**
     * Deletes every record in the store; returns false if any deletion failed.
     */
    public final boolean isOpen() {
    
        RecordEnumeration enumRecord = null;
        
        boolean result = true;
        
        try {
            enumRecord = store.enumerateRecords(null, null, false);
        } catch (Exception ex) {
            System.out.println(ex);
        }
        
        try {
            while (enumRecord.hasNextElement()) {
                try {
                    // Because the enumeration was created with keepUpdated false, it iterates the
                    // ids it already holds, so deleting records as it goes does not disturb the
                    // loop.
                    store.deleteRecord(enumRecord.nextRecordId());
                } catch (Exception ex) {
                    System.out.println(ex);
                    // A failed delete marks the result false, but the loop still goes on to try
                    // the remaining records.
                    result = false;
                }
            } // Now all records should be deleted
            enumRecord.destroy();

        } catch (Exception ex) {
            System.out.println(ex);
        }
        
        return result;
        
    }
    
    public final boolean putBytes(String key, byte[] bytes){
    
        boolean result = true;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            // writeUTF writes a 2-byte length before the encoded key, which is what lets readers
            // find where the value starts; a key longer than 65535 encoded bytes throws and yields
            // false.
            dos.writeUTF(key);
            dos.write(bytes);
        } catch (Exception e) {
            result = false;
            System.out.println(e.toString());
        }
        
        byte b[] = baos.toByteArray();
            
        // The store is only touched when the whole record was encoded without error.
        if(result){
            try {
                int id = findRecordId(key);
                // Reusing the id of an existing record with the same key replaces its value in
                // place; otherwise a new record is added, so these writes keep one record per key.
                if(id != -1)
                    store.setRecord(id, b, 0, b.length);
                else
                    store.addRecord(b, 0, b.length);
            } catch (Exception e) {
                result = false;
                System.out.println(e.toString());
            }
        }
        return result;
    
    }
    
    public final boolean putString(String key, String value){
    
        boolean result = true;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            dos.writeUTF(key);
            // The value also gets a length prefix, so getString can read it back exactly; getBytes
            // on such a record would return that prefix along with the value bytes.
            dos.writeUTF(value);
           
        } catch (Exception e) {
            result = false;
            System.out.println(e.toString());
        }
        byte b[] = baos.toByteArray();
            
        if(result){
            try {
                int id = findRecordId(key);
                if(id != -1)
                    store.setRecord(id, b, 0, b.length);
                else
                    store.addRecord(b, 0, b.length);
            } catch (Exception e) {
                result = false;
                System.out.println(e.toString());
            }
        }
        return result;
    
    }
    

}
