/*
 * Holds the relative name of the working folder.
 */
package Common;

public class CommonConstants {
    public static final String WORKING_FOLDER = "Working";
}
