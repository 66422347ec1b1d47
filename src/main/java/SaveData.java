import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Persistent storage in RMS. Each record number is its own RecordStore, named "s" + rec; a
 * field is a record id inside that store (1, 2, ...).
 * Records in use: 0 settings, 1 profile (field 1), song table (field 2) and song progress
 * (field 3, ProgressStore.writeState), 4 demo plays left,
 * 7 chosen language.
 */
public final class SaveData {

    private SaveData() {
    }

    private static String storeName(int rec) {
        return "s" + rec;
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** True when the store of rec exists and holds at least one record. */
    public static synchronized boolean exists(int rec) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName(rec), false);
            return store.getNumRecords() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    /**
     * Returns the bytes of field in rec (an empty record gives an empty array), or null when the
     * store or that field does not exist.
     */
    public static synchronized byte[] read(int rec, int field) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName(rec), false);
            byte[] data = store.getRecord(field);
            return data == null ? new byte[0] : data;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (InvalidRecordIDException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Stores data as field of rec, creating the store and any missing lower fields (as empty
     * records). Errors are dropped: the save is lost but the game goes on.
     */
    public static synchronized void write(int rec, int field, byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName(rec), true);
            while (store.getNextRecordID() <= field) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(field, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /** Deletes the whole store of rec; a store that does not exist is ignored. */
    public static synchronized void clear(int rec) {
        try {
            RecordStore.deleteRecordStore(storeName(rec));
        } catch (Exception e) {
        }
    }
}
