/*
 * Keeps the user name, password and document text in one MIDP record store and caches images in
 * separate record stores, one per image id. A single shared instance holds the three strings in
 * memory. openCore loads them from the core store, the setters change only memory, and commitCore
 * rewrites the store from memory, so changes persist only once commitCore runs. saveImage writes
 * image stores, getImage reads them, isLocal probes for them and cleanup removes them together.
 */
package com.evvalor.peridot.client.db;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DataPersister {
    /**
     * Core records each start with a marker byte, 'u', 'p' or 'd', followed by the string's bytes.
     */
    private static final String coreDB = "PeridotCoreDB";
    /**
     * Image store names are this prefix plus the hex form of the id's hashCode: a hashCode of 255
     * gives "PeriImage:ff" and -1 gives "PeriImage:ffffffff", so ids with equal hash codes share
     * one store.
     */
    private static final String imagePreamble = "PeriImage:";

    /**
     * These start as empty strings; openCore overwrites each one only when it finds a record with
     * that marker.
     */
    private String user = "";
    private String pwd = "";
    private String doc = "";

    private static DataPersister instance = null;

    private DataPersister() {
    }

    /**
     * Created lazily on the first call; every later call returns the same object.
     */
    public static DataPersister instance() {
        if (instance == null) {
            instance = new DataPersister();
        }
        return instance;
    }

    public void openCore() {
        // do we even have a DB?
        if (rsExists(DataPersister.coreDB)) {
            RecordStore coreRS = null;
            try {
                coreRS = RecordStore.openRecordStore(DataPersister.coreDB, false);
                System.out.println("opened store " + DataPersister.coreDB + " number of records: " + coreRS.getNumRecords());

                // find & set all of the data
                RecordEnumeration re = coreRS.enumerateRecords(null, null, false);
                // Records are dispatched on their first byte, and records with other markers are
                // ignored; if two share a marker, the later one in enumeration order wins.
                while (re.hasNextElement()) {
                    byte[] rec = re.nextRecord();
                    if (rec[0] == 'u') {
                        this.user = this.checkedString(rec);
                    } else if (rec[0] == 'p') {
                        this.pwd = this.checkedString(rec);
                    } else if (rec[0] == 'd') {
                        this.doc = this.checkedString(rec);
                    }
                }

                coreRS.closeRecordStore();
                System.out.println("closed store " + DataPersister.coreDB);

            } catch (Exception e) {
                System.out.println(e.toString() + "\n");
                e.printStackTrace();
                // Any failure while reading is rethrown as an unchecked RuntimeException carrying
                // the cause's text.
                throw new RuntimeException("PeriException " + e.toString());
            }
        }
    }

    boolean rsExists(String name) {
        // listRecordStores returns null when this suite owns no stores, which counts as not found.
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Strips the marker byte and decodes the rest with the platform default encoding; a record
     * holding only the marker gives "", as does a null or empty array.
     */
    String checkedString(byte[] rec) {
        if (rec == null) {
            return "";
        } else if (rec.length == 0) {
            return "";
        } else {
            return new String(rec, 1, rec.length - 1);
        }
    }

    public void forceClose() {
        System.out.println("obsolete");
    }

    public void forceDelete() {
        try {
            // Deleting a store that does not exist fails with a RecordStoreException, which is
            // rethrown unchecked.
            RecordStore.deleteRecordStore(DataPersister.coreDB);
        } catch (Exception e) {
            System.out.println(e.toString() + "\n");
            e.printStackTrace();
            throw new RuntimeException("PeriException " + e.toString());
        }
    }

    public void commitCore() {
        RecordStore coreRS = null;
        try {
            // open the store, clearing it
            coreRS = RecordStore.openRecordStore(DataPersister.coreDB, true, RecordStore.AUTHMODE_PRIVATE, false);
            coreRS.setMode(RecordStore.AUTHMODE_PRIVATE, false);

            // clear out whatever was there before

            RecordEnumeration re = coreRS.enumerateRecords(null, null, false);
            // All old records are deleted first, so the store ends with exactly one record per
            // marker.
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                coreRS.deleteRecord(id);
            }


            // leave room for the marker character
            byte[] b = this.user.getBytes();
            // The string bytes go after the marker byte, so an empty string is stored as a
            // one-byte record.
            byte[] rec = new byte[b.length + 1];
            rec[0] = 'u';
            System.arraycopy(b, 0, rec, 1, b.length);
            coreRS.addRecord(rec, 0, rec.length);

            // leave room for the marker character
            b = this.pwd.getBytes();
            rec = new byte[b.length + 1];
            rec[0] = 'p';
            System.arraycopy(b, 0, rec, 1, b.length);
            coreRS.addRecord(rec, 0, rec.length);

            // leave room for the marker character
            b = this.doc.getBytes();
            rec = new byte[b.length + 1];
            rec[0] = 'd';
            System.arraycopy(b, 0, rec, 1, b.length);
            coreRS.addRecord(rec, 0, rec.length);


            coreRS.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString() + "\n");
            e.printStackTrace();
            closeAfterFailure(coreRS);
            throw new RuntimeException("PeriException " + e.toString());
        }
    }

    public void saveImage(String id, byte[] data) {
        String name = DataPersister.imagePreamble + Integer.toHexString(id.hashCode());
        RecordStore rs = null;
        try {
            // The store is opened writable by any suite, and its previous records are deleted so
            // it holds only the latest image.
            rs = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_ANY, true);

            // clear any previous records
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recID = re.nextRecordId();
                rs.deleteRecord(recID);
            }

            // save new data
            rs.addRecord(data, 0, data.length);

            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString() + "\n");
            e.printStackTrace();
            closeAfterFailure(rs);
            throw new RuntimeException("PeriException " + e.toString());
        }

    }

    // a store left open can't be deleted by cleanup() or forceDelete()
    private void closeAfterFailure(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException rse) {
            System.out.println("close after failure: " + rse.toString());
        }
    }

    public byte[] getImage(String id) {
        String name = DataPersister.imagePreamble + Integer.toHexString(id.hashCode());
        byte[] data = null;
        try {
            // Opening without create fails for an uncached id; that exception is caught, so a null
            // result means the image is not stored locally.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            System.out.println("opened store " + name);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Only the first enumerated record is returned, matching the single record that
            // saveImage writes.
            if (re.hasNextElement()) {
                data = re.nextRecord();
            }

            rs.closeRecordStore();
            System.out.println("closed store " + name);
        } catch (RecordStoreException rse) {
            // might be bad.. might not.. actually returning null is significant
            System.out.println("RSE on read image " + rse.toString());
        }

        return data;
    }

    public boolean isLocal(String id) {
        String name = DataPersister.imagePreamble + Integer.toHexString(id.hashCode());
        // Only the store's existence is checked, not whether it holds a record.
        return rsExists(name);
    }

    public void cleanup() {
        try {
            String[] names = RecordStore.listRecordStores();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    // Only stores named with the image prefix are deleted, so the core store
                    // stays; the first failure stops the loop and is only logged.
                    if (names[i].startsWith(DataPersister.imagePreamble)) {
                        RecordStore.deleteRecordStore(names[i]);
                    }
                }
            }
        } catch (RecordStoreException ex) {
            System.out.println("Exception on cleanup image stores... " + ex.toString());
        }
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getDoc() {
        return doc;
    }

    public void setDoc(String doc) {
        this.doc = doc;
    }


}
