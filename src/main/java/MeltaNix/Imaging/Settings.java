/*
 * Holds a start and an end LBA; since both ends are included, Settings(0, 999) covers 1000
 * sectors.
 */
package MeltaNix.Imaging;

/**
 * The range to image, both ends included.
 */
public class Settings {
    private final long __StartLba;
    private final long __EndLba;

    public Settings(long startLba, long endLba) {
        __StartLba = startLba;
        __EndLba = endLba;
    }

    public long StartLba() {
        return __StartLba;
    }

    public long EndLba() {
        return __EndLba;
    }
}
