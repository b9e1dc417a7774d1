/*
 * Replaces the remote imager with an in-memory map over the LBA range in Settings, so imaging can
 * run without a client. Lookups and block results go to a RemoteImagingMapMock under one lock,
 * because the inherited FindNextBlock runs its prefetch on another thread. Failed blocks are
 * counted as text, transferred data is freed straight away, and the remaining notifications do
 * nothing.
 */
package MeltaNix.Imaging;

import ATADevices.Enums.IntermediateType;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import MeltaNix.Communication.CommandPacketRouter;

import java.util.ArrayList;
import java.util.List;

public class RemoteImagerMock extends RemoteImager {
    private final Settings __Settings;
    private final List<String> __FacedErrors;
    private ImagerState __State;
    private boolean __ContinueAfterWriteError = false;
    
    private final RemoteImagingMapMock __Map;
    private final Object __MapLocker = new Object();
    
    public RemoteImagerMock(final CommandPacketRouter router, Settings settings) {
        super(router);
        __Settings = settings;   
        __FacedErrors = new ArrayList<>();
        // The range is inclusive: StartLba 0 and EndLba 99 give a map of 100 sectors.
        __Map = new RemoteImagingMapMock(new Block(__Settings.StartLba(), __Settings.EndLba() - __Settings.StartLba() + 1));
    }
    
    private int BlockSize() {
        // Valid only after CreateImagerState has set __State; before that this throws
        // NullPointerException.
        return __State.MaxBlockSize();    
    }
    
    private void AddError(long lba, long sectorCount) {
        Block newError = new Block(lba, sectorCount);
        __FacedErrors.add(newError.toString());        
    }    

    @Override
    public Block FindNextBlockInternal( Block currentBlock, boolean isReverse) {
         synchronized(__MapLocker) {
            if(isReverse) {
                // The base prefetch calls this override, so map reads from the worker thread and
                // updates from BlockProcessed are serialised by __MapLocker.
                return __Map.FindBackwardBlock(currentBlock);
            } else {
                return __Map.FindForwardBlock(currentBlock);
            }
         }
    }
    
    @Override
    public boolean CheckIfAnythingToRead( Block currentBlock, boolean isReverse) {
        // Overridden so the check uses the map too; otherwise the base class would use its private
        // lookup, which goes to the router.
        Block nextBlock = FindNextBlockInternal(currentBlock, isReverse);
        return nextBlock != null;
    }
    
    @Override
    public void BlockProcessed(DiskResult result, Block block, boolean isIndentedBlock, long time) {         
         if(result == DiskResult.Error || result == DiskResult.Timeout) {
             // Every error or timeout is counted, but only a one-sector block is marked processed;
             // a larger failed block stays in the map for later lookups.
             AddError(block.LBA(), block.Count());
             if(block.Count() == 1) {                 
                 synchronized(__MapLocker) {
                      __Map.BlockProcessed(block);
                 }
             }
         } else if(result == DiskResult.Ok) {
            // Results other than Ok, Error and Timeout leave the map and the error list unchanged.
            synchronized(__MapLocker) {
                 __Map.BlockProcessed(block);
            } 
         }
    }    

    @Override
    public void SendBlockRemote(Block block, CopyBuffer buffer) {
        // The data is discarded and its buffer returned to the manager at once.
        CopyBufferManager.Instance().Free(buffer);
    }
    
    @Override
    int FacedErrors() {
        // Counts every recorded failure, so a block that fails twice counts twice.
        return __FacedErrors.size();
    } 
    
    @Override
    public void OnProceedToNextPass(ImagerState state) {
    }

    public void SetContinueAfterError(boolean val) {        
        __ContinueAfterWriteError = val;
    }
    
    @Override
    public boolean WriteErrorAskForContinuation(Block block, DiskResult[] results){
        // Returns the value set by SetContinueAfterError, which is false until it is set.
        return __ContinueAfterWriteError;
    }
    
    @Override
    ImagerState CreateImagerState(int sectorSize) {
        // The state is kept so BlockSize() can read its maximum block size.
        __State = new ImagerStateMock(this, sectorSize);
        return __State;
    }

    @Override
    public void ImagingFinished(IntermediateType additionalInfo) {
    }
    
    @Override
    public void OnJump(long fromLba, long toLba) {
    }

    RemoteImagingMapMock GetMap() {
       return __Map;
    }
}
