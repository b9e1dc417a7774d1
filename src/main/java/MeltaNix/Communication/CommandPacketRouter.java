/*
 * Writes each command and its arguments as one Object[] through Send. Send is synchronized, so one
 * thread's packet and its reply are finished before another thread's packet goes out. Queries
 * return the reply cast to the command's type, and a cast that does not fit throws. Notifications
 * go through Notify, which logs a connection failure instead of throwing. ImagingIsSectorProcessed
 * and ImagingBlockProcessed differ from these two patterns.
 */
package MeltaNix.Communication;

import ATADevices.Enums.IntermediateType;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import Communication.CommunicationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Sends command packets to the remote client over one connection, made with the first packet. A
 * packet is an Object[]: the command's name, then its arguments. A query reads the client's one
 * answer.
 */
public class CommandPacketRouter {
    private final String __Host;
    private final int __Port;

    /**
     * Null before the first packet and after any failure; Send then opens a new socket with new
     * streams.
     */
    private Socket __Socket;
    private ObjectOutputStream __Output;
    private ObjectInputStream __Input;

    public CommandPacketRouter(String host, int port) {
        __Host = host;
        __Port = port;
    }

    /**
     * A failure drops the connection, so that the next packet connects again.
     */
    private synchronized Object Send(boolean isQuery, Object... packet) throws CommunicationException {
        try {
            if (__Socket == null) {
                __Socket = new Socket(__Host, __Port);
                __Output = new ObjectOutputStream(__Socket.getOutputStream());
                // The output header is flushed before the input stream is made, because
                // ObjectInputStream's constructor blocks until it reads the peer's header. If both
                // sides waited for input first, neither would get past setup.
                __Output.flush();
                __Input = new ObjectInputStream(__Socket.getInputStream());
            }
            __Output.writeObject(packet);
            // reset clears the stream's table of objects already sent. A reused Block or byte
            // array then goes out with its current contents, not as a back-reference to the first
            // copy, and the table does not keep growing.
            __Output.reset();
            __Output.flush();
            // A notification reads nothing back, so the client must not answer it; any answer
            // would be read as the reply to the next query.
            return isQuery ? __Input.readObject() : null;
        } catch (IOException | ClassNotFoundException ex) {
            // Dropping the socket keeps a half-written stream out of later calls; the next Send
            // connects again.
            Disconnect();
            throw new CommunicationException(ex);
        }
    }

    /**
     * Closing the socket also closes its streams. A failed close is only logged, and the socket is
     * set to null either way.
     */
    private void Disconnect() {
        try {
            if (__Socket != null) {
                __Socket.close();
            }
        } catch (IOException ex) {
            AtolaLogger.Write(ex);
        }
        __Socket = null;
    }

    /**
     * Sends without reading a reply and logs a connection failure, so the caller carries on as if
     * the packet arrived.
     */
    private void Notify(Object... packet) {
        try {
            Send(false, packet);
        } catch (CommunicationException ex) {
            AtolaLogger.Write(ex);
        }
    }

    public Block ImagingFindNextBlock(Block cursor, boolean isReverseDirection, boolean isPassCheck) throws CommunicationException {
        return (Block) Send(true, "ImagingFindNextBlock", cursor, isReverseDirection, isPassCheck);
    }

    public boolean ImagingWriteError(Block block, DiskResult[] results) throws CommunicationException {
        return (Boolean) Send(true, "ImagingWriteError", block, results);
    }

    public DiskResult[] WriteRemoteTargets(Block block) throws CommunicationException {
        return (DiskResult[]) Send(true, "WriteRemoteTargets", block);
    }

    public byte[] ClientDeviceRead(byte clientDeviceId, Block block) throws CommunicationException {
        return (byte[]) Send(true, "ClientDeviceRead", clientDeviceId, block);
    }

    /**
     * Unlike the other queries, a connection failure is logged and answered as false, which the
     * caller cannot tell from an unprocessed sector.
     */
    public boolean ImagingIsSectorProcessed(long lba, boolean flag) {
        try {
            return (Boolean) Send(true, "ImagingIsSectorProcessed", lba, flag);
        } catch (CommunicationException ex) {
            AtolaLogger.Write(ex);
            return false;
        }
    }

    /**
     * Reads no reply, like a notification, but throws on a connection failure instead of logging
     * it.
     */
    public void ImagingBlockProcessed(DiskResult result, Block block, boolean isIndentedBlock, long time) throws CommunicationException {
        Send(false, "ImagingBlockProcessed", result, block, isIndentedBlock, time);
    }

    /**
     * Sent on the caller's thread, so the data reaches the client before the caller's next packet.
     */
    public void SendToLargeDataSenderAsync(Block block, CopyBuffer buffer) {
        // The buffer's whole array is sent, whatever the block's size: 128 KiB for a pool buffer,
        // which is 256 sectors of 512 bytes.
        Notify("SendToLargeDataSenderAsync", block, buffer.Data());
        // The buffer goes back to the pool even when the send failed, since Notify swallows the
        // error, so the caller must not use it afterwards.
        CopyBufferManager.Instance().Free(buffer);
    }

    public void ImagingNotifyGrowingProgress(byte targetNumber, byte progress, long requiredSizeInBytes) {
        Notify("ImagingNotifyGrowingProgress", targetNumber, progress, requiredSizeInBytes);
    }

    /**
     * The fifteen values travel by position in the packet, so the client reads meaning from this
     * order.
     */
    public void OnProceedToNextPass(int maxBlockSize, int timeout, int ioMode, long jumpSectors, boolean isReverseDirection,
            boolean disableReadLookAhead, int consecutivePowerCycles, int consecutiveErrors, int resetCount, int powerCycleCount,
            int passNumber, long cursorLba, long cursorCount, long lastBlockLba, long lastBlockCount) {
        Notify("OnProceedToNextPass", maxBlockSize, timeout, ioMode, jumpSectors, isReverseDirection, disableReadLookAhead,
                consecutivePowerCycles, consecutiveErrors, resetCount, powerCycleCount, passNumber, cursorLba, cursorCount,
                lastBlockLba, lastBlockCount);
    }

    public void OnDirectionChange(boolean isReverse, Block lastBlockBeforeDirectionChange) {
        Notify("OnDirectionChange", isReverse, lastBlockBeforeDirectionChange);
    }

    public void OnImagingJump(long fromLba, long toLba) {
        Notify("OnImagingJump", fromLba, toLba);
    }

    public void ImagingFinished(IntermediateType additionalInformation) {
        Notify("ImagingFinished", additionalInformation);
    }

    public void BitlockerGUIDFound(String[] guids) {
        Notify("BitlockerGUIDFound", guids);
    }
}
