/*
 * Asks the router for a client device's block and copies the answer to the front of the caller's
 * copy buffer. A connection failure is rethrown as an ATADeviceException.
 */
package MeltaNix;

import ATADevices.ATADeviceException;

import Common.Block;
import Common.Buffers.CopyBuffer;

import Communication.CommunicationException;

import MeltaNix.Communication.CommandPacketRouter;

/**
 * Reads the blocks of devices that sit on the remote client.
 */
public class ClientDeviceMappingController {
    private final CommandPacketRouter __Router;

    public ClientDeviceMappingController(CommandPacketRouter router) {
        __Router = router;
    }

    public void SendReadCommandToClient(byte clientDeviceId, Block block, CopyBuffer buffer) throws ATADeviceException {
        try {
            byte[] data = __Router.ClientDeviceRead(clientDeviceId, block);
            // Only as many bytes as came back are copied, so the rest of the buffer keeps what it
            // held; an answer longer than the buffer throws.
            System.arraycopy(data, 0, buffer.Data(), 0, data.length);
        } catch (CommunicationException ex) {
            throw new ATADeviceException("Client device read failed", ex);
        }
    }
}
