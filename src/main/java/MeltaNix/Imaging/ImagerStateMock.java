/*
 * Adds nothing to ImagerState and only passes its arguments on.
 */
package MeltaNix.Imaging;

public class ImagerStateMock extends ImagerState {
    public ImagerStateMock(RemoteImager imager, int sectorSize) {
        super(imager, sectorSize);
    }
}
