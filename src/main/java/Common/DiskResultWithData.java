/*
 * Declares an empty write-result type with no fields or methods.
 */
package Common;

public class DiskResultWithData {
}
