/*
 * Gives the extra information sent when imaging finishes; only None exists.
 */
package ATADevices.Enums;

public enum IntermediateType {
    None
}
