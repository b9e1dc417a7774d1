/*
 * Lists the transfer modes a device read can be asked to use.
 */
package ATADevices.Enums;

public enum IOMode {
    PIO, UDMA
}
