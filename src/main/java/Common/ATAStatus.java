/*
 * Holds a status register value; ReadyStatus builds one with the DRDY and DSC bits set, 0x40 |
 * 0x10 = 0x50.
 */
package Common;

/**
 * The ATA status register value.
 */
public class ATAStatus {
    private static final int DRDY = 0x40;
    private static final int DSC = 0x10;

    private final int __Value;

    private ATAStatus(int value) {
        __Value = value;
    }

    public static ATAStatus ReadyStatus() {
        return new ATAStatus(DRDY | DSC);
    }
}
