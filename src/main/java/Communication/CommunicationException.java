/*
 * Wraps a failure of the client connection and keeps its cause.
 */
package Communication;

public class CommunicationException extends Exception {
    public CommunicationException(Throwable cause) {
        super(cause);
    }
}
