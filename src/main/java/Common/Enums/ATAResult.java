/*
 * Lists ATA command outcomes; ataOk is the only one.
 */
package Common.Enums;

public enum ATAResult {
    ataOk
}
