/*
 * Wraps a device failure in a message and keeps its underlying cause.
 */
package ATADevices;

public class ATADeviceException extends Exception {
    public ATADeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
