package MeltaNix.Imaging;

import ATADevices.Enums.IOMode;

import Common.Block;
import Common.Buffers.CopyBufferManager;

/**
 * The state an imaging run starts with: the first pass, forward from LBA 0, with no errors,
 * resets or power cycles yet.
 */
public class ImagerState {
    private static final int TIMEOUT_MILLIS = 10000;

    protected final RemoteImager __Imager;
    private final int __MaxBlockSize;

    public ImagerState(RemoteImager imager, int sectorSize) {
        __Imager = imager;
        // The sectors that one copy buffer holds.
        __MaxBlockSize = CopyBufferManager.BUFFER_SIZE / sectorSize;
    }

    /**
     * The cursor the next FindNextBlock is expected to pass: backward, the block that ends where
     * the found block starts.
     */
    public static Block GetNextCursor(Block found, long blockSize, boolean isReverse) {
        return isReverse ? new Block(found.LBA() - blockSize, blockSize) : new Block(found.LBA() + found.Count(), blockSize);
    }

    public int MaxBlockSize() {
        return __MaxBlockSize;
    }

    public int Timeout() {
        return TIMEOUT_MILLIS;
    }

    public IOMode IoMode() {
        return IOMode.UDMA;
    }

    public long JumpSectors() {
        return 0;
    }

    public boolean IsReverseDirection() {
        return false;
    }

    public boolean DisableReadLookAhead() {
        return false;
    }

    public int ConsecutivePowerCycles() {
        return 0;
    }

    public int ConsecutiveErrors() {
        return 0;
    }

    public int ResetCount() {
        return 0;
    }

    public int PowerCycleCount() {
        return 0;
    }

    public int PassNumber() {
        return 1;
    }

    public Block Cursor() {
        return new Block(0, __MaxBlockSize);
    }

    public Block GetLastBlockBeforeDirectionChange() {
        return new Block(0, 0);
    }
}
