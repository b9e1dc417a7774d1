/*
 * main builds a router to localhost at the port given as the first argument and hands it to Image.
 * Image starts from the state's first cursor and, for each block FindNextBlock returns, reads it
 * from client device 0, sends it, has the remote targets written and reports the first target's
 * result with the elapsed time. When FindNextBlock gives null, it waits for the last block and
 * reports that imaging finished.
 */
package MeltaNix.Imaging;

import ATADevices.Enums.IntermediateType;

import Common.Block;
import Common.Enums.DiskResult;

import MeltaNix.ClientDeviceMappingController;
import MeltaNix.ClientDeviceReader;
import MeltaNix.Communication.CommandPacketRouter;

/**
 * Images client device 0 onto the client's target. Usage: RemoteImagingExample <port>
 */
public class RemoteImagingExample {
    private static final int SECTOR_SIZE = 512;

    public static void main(String[] args) throws Exception {
        Image(new CommandPacketRouter("localhost", Integer.parseInt(args[0])));
        // Idle pool threads would keep the JVM up for a minute.
        System.exit(0);
    }

    static void Image(CommandPacketRouter router) throws Exception {
        ClientDeviceReader reader = new ClientDeviceReader((byte) 0, SECTOR_SIZE, new ClientDeviceMappingController(router));
        RemoteImager imager = new RemoteImager(router);
        ImagerState state = imager.CreateImagerState(reader.SectorSize());
        Block cursor = state.Cursor();
        Block block;
        while ((block = imager.FindNextBlock(cursor, false)) != null) {
            long start = System.currentTimeMillis();
            imager.SendBlockRemote(block, reader.Read(block, state.IoMode(), state.Timeout(), false, false));
            DiskResult[] results = imager.WriteRemoteTargets(block);
            imager.BlockProcessed(results[0], block, false, System.currentTimeMillis() - start);
            // Forward, the next cursor starts where the found block ends and keeps the first
            // cursor's size: found [0, 256] gives [256, 256].
            cursor = ImagerState.GetNextCursor(block, cursor.Count(), false);
            System.out.println("Imaged " + block);
        }
        imager.WaitLastBlockProcessed();
        imager.ImagingFinished(IntermediateType.None);
    }
}
