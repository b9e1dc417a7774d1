/*
 * Stand-in for the remote client program: one client device read from an image file, one target
 * file, and the imaging map kept in a RemoteImagingMapMock.
 * Usage: RemoteClient <port> <device image file> <target file> [continue]
 */
package Client;

import Common.Block;
import Common.Enums.DiskResult;

import MeltaNix.Imaging.RemoteImagingMapMock;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class RemoteClient {
    private static final int SECTOR_SIZE = 512;

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            Serve(server, new File(args[1]), new File(args[2]), args.length > 3 && args[3].equals("continue"));
        }
    }

    /**
     * Serves one connection until the library disconnects.
     */
    public static void Serve(ServerSocket server, File device, File target, boolean continueAfterError) throws Exception {
        try (Socket socket = server.accept();
                RandomAccessFile deviceFile = new RandomAccessFile(device, "r");
                RandomAccessFile targetFile = new RandomAccessFile(target, "rw")) {
            ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
            output.flush();
            ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
            RemoteImagingMapMock map = new RemoteImagingMapMock(new Block(0, deviceFile.length() / SECTOR_SIZE));
            while (true) {
                Object[] packet;
                try {
                    packet = (Object[]) input.readObject();
                } catch (EOFException ex) {
                    return;
                }
                boolean isData = packet[0].equals("SendToLargeDataSenderAsync");
                System.out.println(Arrays.deepToString(isData ? Arrays.copyOf(packet, 2) : packet));
                Object answer = Answer(packet, map, deviceFile, targetFile, continueAfterError);
                if (answer != null) {
                    // Reset first, so that no byte of it is left unread behind the answer.
                    output.reset();
                    output.writeObject(answer);
                    output.flush();
                }
            }
        }
    }

    /**
     * The answer to a query, or null for a packet that gets none.
     */
    private static Object Answer(Object[] packet, RemoteImagingMapMock map, RandomAccessFile deviceFile,
            RandomAccessFile targetFile, boolean continueAfterError) throws IOException {
        switch ((String) packet[0]) {
            case "ClientDeviceRead": {
                Block block = (Block) packet[2];
                byte[] data = new byte[(int) block.Count() * SECTOR_SIZE];
                deviceFile.seek(block.LBA() * SECTOR_SIZE);
                deviceFile.readFully(data);
                return data;
            }
            case "ImagingFindNextBlock": {
                Block cursor = (Block) packet[1];
                Block found = (Boolean) packet[2] ? map.FindBackwardBlock(cursor) : map.FindForwardBlock(cursor);
                return found == null ? new Block(-1, 0) : found;
            }
            case "ImagingBlockProcessed": {
                Block block = (Block) packet[2];
                // As RemoteImagerMock does: a failed multi-sector block stays unprocessed.
                if (packet[1] == DiskResult.Ok || block.Count() == 1) {
                    map.BlockProcessed(block);
                }
                return null;
            }
            case "ImagingIsSectorProcessed": {
                long lba = (Long) packet[1];
                Block unprocessed = map.FindForwardBlock(new Block(lba, 1));
                return unprocessed == null || unprocessed.LBA() != lba;
            }
            case "SendToLargeDataSenderAsync": {
                Block block = (Block) packet[1];
                targetFile.seek(block.LBA() * SECTOR_SIZE);
                targetFile.write((byte[]) packet[2], 0, (int) block.Count() * SECTOR_SIZE);
                return null;
            }
            case "WriteRemoteTargets": {
                try {
                    targetFile.getFD().sync();
                    return new DiskResult[] {DiskResult.Ok};
                } catch (IOException ex) {
                    return new DiskResult[] {DiskResult.Error};
                }
            }
            case "ImagingWriteError":
                return continueAfterError;
            default:
                return null;
        }
    }
}
