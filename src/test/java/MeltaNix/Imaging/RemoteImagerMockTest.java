/*
 * Tests RemoteImagerMock over Settings(0, 999), a 1000-sector range, with a router aimed at a port
 * where nothing listens. Forward and backward walks driven by GetNextCursor must tile the range
 * without gaps. A failed prefetch must not break the next lookup. Failed blocks and sectors must
 * be recorded as the rules require, and the write-error answer must follow SetContinueAfterError.
 */
package MeltaNix.Imaging;

import static org.junit.Assert.*;

import Common.Block;
import Common.Enums.DiskResult;

import MeltaNix.Communication.CommandPacketRouter;

import org.junit.Before;
import org.junit.Test;

public class RemoteImagerMockTest {
    private RemoteImagerMock imager;
    private ImagerState state;

    @Before
    public void setUp() {
        // FreePort closes its socket before returning, so nothing listens on this port.
        imager = new RemoteImagerMock(new CommandPacketRouter("localhost", RemoteImagingTest.FreePort()), new Settings(0, 999));
        // ImagerState's constructor derives the largest block from this size: 128 KiB / 512 = 256
        // sectors.
        state = imager.CreateImagerState(512);
    }

    @Test
    public void imagesEverySectorOnceInOrder() throws Exception {
        long next = 0;
        Block cursor = state.Cursor();
        Block block;
        while ((block = imager.FindNextBlock(cursor, false)) != null) {
            assertEquals(next, block.LBA());
            assertTrue(block.Count() <= state.MaxBlockSize());
            imager.BlockProcessed(DiskResult.Ok, block, false, 0);
            // next holds the end of the last block, so each found block must start exactly where
            // the previous one ended.
            next = block.LBA() + block.Count();
            cursor = ImagerState.GetNextCursor(block, cursor.Count(), false);
        }
        // Ending at 1000 means the blocks covered 0..999 with no gap or overlap.
        assertEquals(1000, next);
    }

    @Test
    public void imagesBackwardFromTheEnd() throws Exception {
        long end = 1000;
        // The first backward cursor is the last full-size block ending at 1000, e.g. [744, 256]
        // for 256-sector blocks.
        Block cursor = new Block(1000 - state.MaxBlockSize(), state.MaxBlockSize());
        Block block;
        while ((block = imager.FindNextBlock(cursor, true)) != null) {
            assertEquals(end, block.LBA() + block.Count());
            imager.BlockProcessed(DiskResult.Ok, block, false, 0);
            end = block.LBA();
            // Backward, the cursor moves to end where the found block starts: found [744, 256]
            // gives [488, 256].
            cursor = ImagerState.GetNextCursor(block, cursor.Count(), true);
        }
        assertEquals(0, end);
    }

    @Test
    public void failedPrefetchIsQueriedAgain() throws Exception {
        // A one-element array lets the anonymous subclass count calls, since captured locals must
        // be effectively final.
        final int[] calls = {0};
        RemoteImagerMock failing = new RemoteImagerMock(new CommandPacketRouter("localhost", RemoteImagingTest.FreePort()), new Settings(0, 999)) {
            @Override
            public Block FindNextBlockInternal(Block currentBlock, boolean isReverse) {
                // Only the second call throws; the first and any later calls pass through.
                if (calls[0]++ == 1) {
                    throw new IllegalStateException("prefetch");
                }
                return super.FindNextBlockInternal(currentBlock, isReverse);
            }
        };
        Block block = failing.FindNextBlock(state.Cursor(), false);
        // The lookup after the failure must still give the block right after the first, [n, n]
        // after [0, n].
        assertEquals(new Block(block.Count(), block.Count()), failing.FindNextBlock(ImagerState.GetNextCursor(block, block.Count(), false), false));
    }

    @Test
    public void failedMultiSectorBlockStaysAndFailedSectorIsMarked() {
        Block cursor = state.Cursor();
        // A failed block longer than one sector is not marked, so the same block is found again.
        imager.BlockProcessed(DiskResult.Error, cursor, false, 0);
        assertEquals(cursor, imager.FindNextBlockInternal(cursor, false));
        // A failed single sector is marked, so the search now starts one sector later.
        imager.BlockProcessed(DiskResult.Timeout, new Block(0, 1), false, 0);
        assertEquals(new Block(1, cursor.Count()), imager.FindNextBlockInternal(cursor, false));
        // The Error and the Timeout both count as faced errors.
        assertEquals(2, imager.FacedErrors());
        // Marking all 1000 sectors leaves nothing to read from the first cursor.
        imager.BlockProcessed(DiskResult.Ok, new Block(0, 1000), false, 0);
        assertFalse(imager.CheckIfAnythingToRead(cursor, false));
    }

    @Test
    public void writeErrorAnswerFollowsSetting() {
        // A write error is not continued until SetContinueAfterError(true) is called.
        assertFalse(imager.WriteErrorAskForContinuation(state.Cursor(), new DiskResult[] {DiskResult.Error}));
        imager.SetContinueAfterError(true);
        assertTrue(imager.WriteErrorAskForContinuation(state.Cursor(), new DiskResult[] {DiskResult.Error}));
    }
}
