/*
 * Declares a block device as the imaging code drives it: control of its power, reset, readiness
 * and current operation, a status read, and transfers that move sectors through copy buffers.
 * Reads are given a Block and fill a buffer. Writes take a buffer with a start LBA and a sector
 * count and may fail with a device or I/O exception.
 */
package ATADevices;

import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.IOMode;

import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;

import java.io.IOException;

/**
 * A device that blocks can be read from and written to.
 */
public interface ReadWritable {
    void Reset();

    ATAChannel Channel();

    ATADeviceLocation Location();

    ATAResult WaitRDY(int millis);

    void SetPower(boolean value);

    ATAStatus ReadStatusImmediate();

    void AbortCurrentOperation();

    void CancelAbortCurrentOperation();

    DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException, IOException;

    CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException;

    byte Index();

    int SectorSize();
}
