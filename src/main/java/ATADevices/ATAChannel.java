/*
 * Declares an empty ATA channel type with no state or behaviour.
 */
package ATADevices;

public class ATAChannel {
}
