/*
 * Status codes of an update run, with fromInt() mapping a number to a constant by declaration
 * order.
 */
package app.fota.model;

/**
 * fota error status
 */
public enum FotaStatus2 {
    SUCCESS,
    EXCEPTION,
    INTERRUPTED,
    ERROR_STATUS,
    RESPONSE_TIMEOUT,
    BATTERY_LOW,
    WRONG_PARTITION_ADDR,
    FOTA_BIN_FILE_NOT_FOUND,
    ABNORMALLY_DISCONNECTED,
    USER_CANCELLED,
    DEVICE_CANCELLED,
    DEVICE_CANCELLED_PARTNER_LOSS,
    DEVICE_CANCELLED_FOTA_FAIL,
    DEVICE_CANCELLED_FOTA_TIMEOUT,
    RESERVED_0,
    RESERVED_1,
    RESERVED_2,
    RESERVED_3,
    RESERVED_4,
    RESERVED_5,
    RESERVED_6,
    CONNECTION_ERROR,
    RESERVED_7,
    RESERVED_8,
    RESERVED_9,
    ERROR_SHA256,
    PARTNER_NOT_FOUND,
    FILESYSTEM_SIZE_FAIL,
    ;

    private static FotaStatus2[] values = null;

    /**
     * Index 0 gives SUCCESS and 3 gives ERROR_STATUS; a negative or too large index throws
     * ArrayIndexOutOfBoundsException. The values() copy is made on the first call and reused after
     * that.
     */
    public static FotaStatus2 fromInt(int index) {
        if (values == null) {
            values = FotaStatus2.values();
        }

        return values[index];
    }
}
