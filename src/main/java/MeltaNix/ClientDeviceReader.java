/*
 * Presents a client device, identified by a one-byte id, as a readable device, turning each Read
 * into a read request sent through the mapping controller. Read takes a copy buffer from the
 * shared manager with this reader as its owner and hands it to the controller with the block, and
 * FreeAllCopyBuffers releases every buffer held under that owner. Status and power calls report
 * success without contacting the client, while Write, Channel and Location throw
 * UnsupportedOperationException.
 */
package MeltaNix;

import ATADevices.ATAChannel;
import ATADevices.ATADeviceException;
import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.IOMode;
import ATADevices.ReadWritable;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferAllocatable;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;

import com.google.common.base.Preconditions;

import java.io.IOException;

public class ClientDeviceReader implements ReadWritable , CopyBufferAllocatable {
    /**
     * Sent with every read request so the controller can tell which client device the block
     * belongs to; Index() returns the same value.
     */
    private final byte __ClientDeviceId;   
    private final ClientDeviceMappingController __Controller;
     /**
      * Reported by SectorSize() only; Read does not check block sizes against it.
      */
     private final int __SectorSize;
     
    public ClientDeviceReader(byte clientDeviceId, int sectorSize, ClientDeviceMappingController controller) {
        Preconditions.checkNotNull(controller);
        __ClientDeviceId = clientDeviceId;
        __Controller = controller;
        __SectorSize = sectorSize;
    }

    @Override
    public void Reset() {
    }

    @Override
    public ATAChannel Channel() {
        throw new UnsupportedOperationException("This device has no Channel");
    }

    @Override
    public ATADeviceLocation Location() {
        throw new UnsupportedOperationException("This device has no Location");
    }

    @Override
    public ATAResult WaitRDY(int millis) {
        // Always ready: callers waiting for readiness continue at once, and the timeout is
        // ignored.
        return ATAResult.ataOk;
    }

    @Override
    public void SetPower(boolean value) {      
    }

    @Override
    public ATAStatus ReadStatusImmediate() {
        return ATAStatus.ReadyStatus();
    }

    @Override
    public void AbortCurrentOperation() {
    }

    @Override
    public void CancelAbortCurrentOperation() {  
    }

    @Override
    public void FreeAllCopyBuffers() {
        // Releases every buffer the manager holds for this reader as owner, including any that
        // Read returned to a caller.
        CopyBufferManager.Instance().FreeAll(this);
    }

    @Override
    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException, IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException {
        try {
            // Allocating with this reader as owner is what lets FreeAllCopyBuffers reclaim the
            // buffer later.
            CopyBuffer buffer = CopyBufferManager.Instance().Allocate(this);
            // The mode, timeout, read-long and allocation-count arguments are ignored; only the
            // block and buffer reach the controller.
            __Controller.SendReadCommandToClient(__ClientDeviceId, block, buffer);
            return buffer;
        } catch(CopyBufferAllocationException ex) {
             AtolaLogger.Write(ex);
             // A failed allocation is logged and turned into a null result instead of an
             // exception, so callers must check for null.
             return null;
        }
    }

    @Override
    public byte Index() {
        return __ClientDeviceId;
    }

    public void Close() {
    }

    public int NativePortNumber() {
        // -1 marks that there is no native port.
        return -1;
    }

    @Override
    public int SectorSize() {
       return __SectorSize;
    }     
}
