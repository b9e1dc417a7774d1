/*
 * Creates a directory and any missing parents; an existing one is left alone.
 */
package Common;

import java.io.File;

public class Helper {
    public static void CreateDirectoryIfNotExists(String path) {
        new File(path).mkdirs();
    }
}
