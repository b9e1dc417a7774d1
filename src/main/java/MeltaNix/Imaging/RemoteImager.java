/*
 * Drives imaging whose block map is held remotely, sending every lookup and event through a
 * CommandPacketRouter. FindNextBlock returns the next block to read and at once starts an
 * asynchronous lookup from the cursor that follows it; the next call reuses that result only if
 * its cursor equals the one stored in __FindNextBlockTaskParameter. BlockProcessed records the
 * block and reports it on a single-worker executor, so reports go out in submission order.
 * WaitLastBlockProcessed waits for the latest report and then asks the router about the last
 * imaged block. Overridable hooks let a subclass replace the router calls.
 */
package MeltaNix.Imaging;

import ATADevices.Enums.IntermediateType;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import Communication.CommunicationException;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.UnitCore;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RemoteImager {
    protected final CommandPacketRouter __Router;  
    /**
     * Pending prefetch result; it is only valid together with __FindNextBlockTaskParameter, the
     * cursor it was started for.
     */
    private Future<Block> __NextBlockTask ;

    private Block __FindNextBlockTaskParameter;
    /**
     * Set before the report is queued, so WaitLastBlockProcessed asks about the newest block even
     * while its report is still pending.
     */
    private Block __LastImagedBlock;

    private final ExecutorService __BlockProcessedExecutor;            
    /**
     * Only the latest report's future is kept; with one worker draining a FIFO queue, its
     * completion means every earlier report has run too.
     */
    private Future __BlockProcessedTask = null;    
    
    public RemoteImager(final CommandPacketRouter router) {
        Preconditions.checkNotNull(router);
        __Router = router;
        // One worker at most, which ends when idle.
        __BlockProcessedExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
    }
    
    private Block FindNextBlockInternal( Block currentBlock, boolean isReverseDirection, boolean isPassCheck) throws CommunicationException  {
        Block block;
        try {            
            // Any failure gets one immediate retry; if the retry also throws, the exception
            // reaches the caller.
            block = __Router.ImagingFindNextBlock(currentBlock, isReverseDirection, isPassCheck);
        } catch(Exception e) {
            block = __Router.ImagingFindNextBlock(currentBlock, isReverseDirection, isPassCheck);
        }    
        
        // An LBA of -1 or a count of 0 both mean no block is left, and both become null.
        return block.LBA() == -1 ? null : (block.Count()== 0 ? null : block);    
    }

   private void ClearCachedNextBlock()  {                 
        // Only the cursor is cleared; the pending future stays, but with no stored cursor it is
        // not reused, and the next FindNextBlock overwrites it.
        __FindNextBlockTaskParameter = null;        
    }        
   
   public Block FindNextBlockInternal(final Block currentBlock, final boolean isReverseDirection) throws CommunicationException  {
        // Public and overridable, unlike the three-argument version, so the prefetch inside
        // FindNextBlock also goes through a subclass override.
        return FindNextBlockInternal(currentBlock, isReverseDirection, false);         
   } 
   
   public boolean CheckIfAnythingToRead(final Block cursor, boolean isReverseDirection) throws CommunicationException {
        // Uses the pass-check lookup only to learn whether any block remains; the block itself is
        // discarded.
        Block nextBlock = FindNextBlockInternal(cursor, isReverseDirection, true);        
        return nextBlock != null;        
   }
   
   public Block FindNextBlock( final Block currentBlock, final boolean isReverseDirection) throws CommunicationException  {
        if(currentBlock == null) {
            throw new IllegalArgumentException("currentBlock");
        }
        
        Block nextBlock;
        // The prefetch is reused only when the caller continues from exactly the cursor computed
        // last time; any other cursor, such as after a jump, falls back to a direct query.
        if(__NextBlockTask != null && currentBlock.equals(__FindNextBlockTaskParameter)) {            
            try {
                nextBlock =__NextBlockTask.get();
            } catch (InterruptedException | ExecutionException ex) {
                AtolaLogger.Write(ex);
                // A failed or interrupted prefetch is logged and the same lookup is repeated
                // synchronously.
                nextBlock = FindNextBlockInternal(currentBlock, isReverseDirection);
            }            
        } else {                        
            nextBlock = FindNextBlockInternal(currentBlock, isReverseDirection);            
        }
        
        // Both fields are reset so each prefetch is consumed at most once, even when the direct
        // query path was taken.
        __NextBlockTask = null;        
        ClearCachedNextBlock();
                                
        if(nextBlock == null) {    
            // Nothing left to read, so no prefetch is started.
            return null;
        }                
                
        // The follow-on cursor is built from the found block and the size of the current request,
        // in the same direction.
        __FindNextBlockTaskParameter = ImagerState.GetNextCursor(nextBlock, currentBlock.Count(), isReverseDirection);        
        final Block nextCursor = __FindNextBlockTaskParameter;
        
        // optimization - try to find next block asynchronously
        __NextBlockTask = UnitCore.Instance().RunAsync(new Callable<Block>() {
            @Override
            public Block call() throws Exception {
                try {                    
                    // A failure inside the prefetch is logged and rethrown, so a caller that
                    // matches this cursor queries it again.
                    return FindNextBlockInternal(nextCursor, isReverseDirection);
                } catch(Exception ex) {
                    AtolaLogger.Write(ex);
                    throw ex;
                }                 
            }            
        });        
        return nextBlock;           
    }
    
    public void BlockProcessed(final DiskResult result, final Block block, final boolean isIndentedBlock, final long time) throws CommunicationException {        
        __LastImagedBlock = block;
        // The caller does not wait for the router; the block is reported later on the executor's
        // worker thread.
        __BlockProcessedTask = __BlockProcessedExecutor.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    __Router.ImagingBlockProcessed(result, block, isIndentedBlock, time);
                } catch(CommunicationException e) {
                    // One retry on a communication failure; a second failure stays inside the
                    // future, and WaitLastBlockProcessed does not rethrow it.
                    __Router.ImagingBlockProcessed(result, block, isIndentedBlock, time);
                }
                return null;
            }        
        });        
    }
    
    public void SendBlockRemote(Block block, CopyBuffer buffer) {
        __Router.SendToLargeDataSenderAsync(block,buffer);
    }
    
    public boolean WriteErrorAskForContinuation(final Block block, final DiskResult[] results) {
        try {            
            return __Router.ImagingWriteError(block, results);
        } catch (CommunicationException ex) {
            // A communication failure is answered as "do not continue".
            return false;
        }       
    }
    
    public void NotifyGrowingProgress(final byte targetNumber, byte progress, long requiredSizeInBytes) {
        __Router.ImagingNotifyGrowingProgress(targetNumber, progress, requiredSizeInBytes);        
    }

    public void OnProceedToNextPass(ImagerState state) {
        // Both this block and state.Cursor() are dereferenced, so the state must have them set.
        Block block = state.GetLastBlockBeforeDirectionChange();
        __Router.OnProceedToNextPass(state.MaxBlockSize(), 
                state.Timeout(), 
                state.IoMode().ordinal(), 
                state.JumpSectors(), 
                state.IsReverseDirection(),
                state.DisableReadLookAhead(),
                state.ConsecutivePowerCycles(),
                state.ConsecutiveErrors(),
                state.ResetCount(),
                state.PowerCycleCount(),
                state.PassNumber(),
                state.Cursor().LBA(),
                state.Cursor().Count(), 
                block.LBA(), 
                block.Count());                
    }  
    
    public void OnDirectionChanged(boolean isReverse, Block lastBlockBeforeDirectionChange) {
         // A prefetch started for the old direction must not be reused after the turn.
         ClearCachedNextBlock();         
         __Router.OnDirectionChange(isReverse, lastBlockBeforeDirectionChange);
    }
    
    public void OnJump(long fromLba, long toLba){
        __Router.OnImagingJump(fromLba, toLba);
    }
    
    public DiskResult[] WriteRemoteTargets(Block block) throws CommunicationException {
        return __Router.WriteRemoteTargets(block);
    }
    
    public void ImagingFinished(final IntermediateType additionalInformation) {
        __Router.ImagingFinished(additionalInformation);
    }
    
    public void BitlockerGUIDFound(String[] guids) {
        __Router.BitlockerGUIDFound(guids);
    }
    
    ImagerState CreateImagerState(int sectorSize) {
        return new ImagerState(this, sectorSize);      
    }

    void WaitLastBlockProcessed() {
        try {
            if(__BlockProcessedTask != null) {
                 // Waits for the newest report only; interruption and execution failures are
                 // ignored, and the query below runs either way.
                 __BlockProcessedTask.get();
            }                
        }
        catch(InterruptedException | ExecutionException e){
        }
        
        if(__LastImagedBlock != null) {
             __Router.ImagingIsSectorProcessed(__LastImagedBlock.LBA(), true);
        }   
    }

    int FacedErrors() {
      // The router-backed imager keeps no error count of its own; the mock overrides this.
      return 0;
    }
}
