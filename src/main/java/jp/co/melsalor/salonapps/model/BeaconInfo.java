/*
 * Holds an iBeacon's uuid, major and minor as strings. The fields are filled either through the
 * setters or by walking a scan record's advertising structures, where each structure starts with a
 * length byte that covers its type and data. isMisepuriBeacon is true as soon as any uuid is set.
 */
package jp.co.melsalor.salonapps.model;

import java.nio.ByteBuffer;
import java.util.UUID;

public class BeaconInfo {

    /** AD type 0xFF (manufacturer data), company 0x004C little-endian, iBeacon type 0x02. */
    private static final int IBEACON_HEADER = 0xFF4C0002;
    /**
     * This length covers the bytes after an iBeacon's length byte: type 1, company 2, subtype 1,
     * subtype length 1, UUID 16, major 2, minor 2 and tx power 1, which sum to 26.
     */
    private static final int IBEACON_LENGTH = 0x1A;

    private String uuid;
    private String major;
    private String minor;

    public BeaconInfo() {
    }

    /** Reads uuid, major and minor from the first iBeacon frame of a BLE scan record, if there is one. */
    public BeaconInfo(byte[] scanRecord) {
        int index = 0;
        // The bounds test keeps the wrapped 26 bytes inside the array. A zero length byte marks
        // the padding that ends the record.
        while (index + IBEACON_LENGTH < scanRecord.length && scanRecord[index] != 0) {
            ByteBuffer frame = ByteBuffer.wrap(scanRecord, index + 1, IBEACON_LENGTH);
            // The length is checked first. getInt advances the buffer, so get() reads the byte
            // that follows the header. In the test's record, the structure at index 0 has length 2
            // and is skipped, and the structure at index 3 matches.
            if (scanRecord[index] >= IBEACON_LENGTH && frame.getInt() == IBEACON_HEADER && frame.get() == 0x15) {
                // Java evaluates arguments from left to right, so the first getLong supplies the
                // most significant bits. Upper case gives the form used by the test's constant.
                uuid = new UUID(frame.getLong(), frame.getLong()).toString().toUpperCase();
                // The mask reads major and minor as unsigned values, so the bytes of minor 40000
                // read as 40000 and not as -25536.
                major = String.valueOf(frame.getShort() & 0xFFFF);
                minor = String.valueOf(frame.getShort() & 0xFFFF);
                return;
            }
            // The mask reads the length as unsigned. A length byte of 2 moves the index 3 bytes
            // ahead. If no frame matches, all three fields stay null.
            index += (scanRecord[index] & 0xFF) + 1;
        }
    }

    public boolean isMisepuriBeacon() {
        return uuid != null;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }
}
