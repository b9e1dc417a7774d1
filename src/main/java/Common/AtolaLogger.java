/*
 * Logs an exception through java.util.logging with its message: Write logs at WARNING, WriteError
 * at SEVERE.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AtolaLogger {
    private static final Logger __Logger = Logger.getLogger(AtolaLogger.class.getName());

    public static void Write(Exception ex) {
        __Logger.log(Level.WARNING, ex.getMessage(), ex);
    }

    public static void WriteError(Exception ex) {
        __Logger.log(Level.SEVERE, ex.getMessage(), ex);
    }
}
