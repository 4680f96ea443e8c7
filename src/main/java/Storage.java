import javax.microedition.rms.RecordStore;

/**
 * Keeps byte arrays in the phone's record stores: one store per name, one record holding the
 * bytes, replaced on each write.
 */
public final class Storage {

    public static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static byte[] read(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void write(byte[] data, String name) throws Exception {
        if (exists(name)) {
            RecordStore.deleteRecordStore(name);
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            store.addRecord(data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }
}
