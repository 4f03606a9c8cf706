package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One save slot: a record store holding a single record, the saved int[] written as big-endian
 * ints with no count in front (the count is the record length / 4). The store exists only while
 * a save is in it; delete() removes the whole store.
 */
public class Counter {
    private String storeName;
    private int[] data;

    public Counter(String storeName) {
        this.storeName = storeName;
    }

    /** Whether the slot holds a save. */
    public boolean exists() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            return store.getNumRecords() > 0;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(store);
        }
    }

    /** Reads the saved record into memory; getValues() returns it afterwards. */
    public void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            // The store only ever receives one record, so it is record 1.
            byte[] bytes = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            data = new int[bytes.length / 4];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        } finally {
            close(store);
        }
    }

    /** The values last loaded or set; index 0 is the saved player level. */
    public int[] getValues() {
        return data;
    }

    /** Keeps the values in memory until save(). */
    public void setValues(int[] values) {
        data = values;
    }

    /** Writes the values given to setValues into the slot, replacing any earlier save. */
    public void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < data.length; i++) {
                out.writeInt(data[i]);
            }
            out.close();
            byte[] record = bytes.toByteArray();
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    /** Removes the save; exists() is false afterwards. */
    public void delete() {
        data = null;
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException e) {
            // nothing was saved
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
