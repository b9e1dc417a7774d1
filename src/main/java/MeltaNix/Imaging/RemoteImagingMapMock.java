package MeltaNix.Imaging;

import Common.Block;

import java.util.BitSet;

/**
 * Which sectors of the range to image are processed. A bit is set for each processed sector, at
 * its offset from the start of the range.
 */
public class RemoteImagingMapMock {
    private final Block __Range;
    private final BitSet __Processed = new BitSet();

    public RemoteImagingMapMock(Block range) {
        __Range = range;
    }

    /**
     * The offset of lba in the range, clamped to 0..Count.
     */
    private int Offset(long lba) {
        return (int) Math.max(0, Math.min(lba - __Range.LBA(), __Range.Count()));
    }

    public Block FindForwardBlock(Block cursor) {
        int start = __Processed.nextClearBit(Offset(cursor.LBA()));
        if (start >= __Range.Count()) {
            return null;
        }
        int nextProcessed = __Processed.nextSetBit(start);
        long end = Math.min(start + cursor.Count(), nextProcessed < 0 ? __Range.Count() : nextProcessed);
        return new Block(__Range.LBA() + start, end - start);
    }

    public Block FindBackwardBlock(Block cursor) {
        int last = __Processed.previousClearBit(Offset(cursor.LBA() + cursor.Count()) - 1);
        if (last < 0) {
            return null;
        }
        long start = Math.max(__Processed.previousSetBit(last) + 1, last + 1 - cursor.Count());
        return new Block(__Range.LBA() + start, last + 1 - start);
    }

    public void BlockProcessed(Block block) {
        __Processed.set(Offset(block.LBA()), Offset(block.LBA() + block.Count()));
    }
}
