/*
 * Runs RemoteImager, ClientDeviceReader and the example against RemoteClient. RemoteClient serves
 * one loopback connection on a daemon thread, with a 600-sector device image of seeded random
 * bytes and an empty target file in a temporary folder. Each test gets its own server and router,
 * and tearDown closes the server socket. The tests cover a full copy, FindNextBlock's argument and
 * end rules, failure with nothing listening, and the copy buffer pool's limit.
 */
package MeltaNix.Imaging;

import static org.junit.Assert.*;

import ATADevices.Enums.IOMode;

import Client.RemoteClient;

import Common.Block;
import Common.Enums.DiskResult;

import Communication.CommunicationException;

import MeltaNix.ClientDeviceMappingController;
import MeltaNix.ClientDeviceReader;
import MeltaNix.Communication.CommandPacketRouter;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteImagingTest {
    /**
     * 600 sectors are two 256-sector blocks and an 88-sector tail, as findNextBlockRules expects.
     */
    private static final int SECTORS = 600;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File device;
    private File target;
    private ServerSocket server;
    private CommandPacketRouter router;

    /**
     * Binds an ephemeral loopback port, reads its number and closes the socket, so nothing listens
     * there; another process could still take the port meanwhile.
     */
    static int FreePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Before
    public void setUp() throws Exception {
        byte[] data = new byte[SECTORS * 512];
        // A fixed seed gives the same device bytes on every run.
        new Random(7).nextBytes(data);
        device = folder.newFile("device.img");
        target = folder.newFile("target.img");
        Files.write(device.toPath(), data);
        // Port 0 picks a free port; a backlog of 1 is enough for the single connection Serve
        // accepts.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread client = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception ends the client thread silently, e.g. when tearDown closes the
                    // socket while accept waits.
                    RemoteClient.Serve(server, device, target, false);
                } catch (Exception ex) {
                }
            }
        });
        // As a daemon, the client thread does not keep the JVM alive after the tests.
        client.setDaemon(true);
        client.start();
        router = new CommandPacketRouter("localhost", server.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void exampleCopiesDeviceOntoTarget() throws Exception {
        RemoteImagingExample.Image(router);
        assertArrayEquals(Files.readAllBytes(device.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void findNextBlockRules() throws Exception {
        RemoteImager imager = new RemoteImager(router);
        try {
            imager.FindNextBlock(null, false);
            fail();
        } catch (IllegalArgumentException ex) {
        }
        // With nothing processed yet, the cursor [0, 256] is answered with itself.
        assertEquals(new Block(0, 256), imager.FindNextBlock(new Block(0, 256), false));
        // The prefetch ran for [256, 256]; another cursor gets its own block.
        assertEquals(new Block(512, 88), imager.FindNextBlock(new Block(512, 256), false));
        // A cursor starting at the device's end finds nothing, and CheckIfAnythingToRead agrees.
        assertNull(imager.FindNextBlock(new Block(SECTORS, 256), false));
        assertFalse(imager.CheckIfAnythingToRead(new Block(SECTORS, 256), false));
    }

    @Test
    public void failsWithNothingListening() throws Exception {
        RemoteImager imager = new RemoteImager(new CommandPacketRouter("localhost", FreePort()));
        // With no client the write-error query fails, and the answer is false.
        assertFalse(imager.WriteErrorAskForContinuation(new Block(0, 1), new DiskResult[] {DiskResult.Error}));
        try {
            // FindNextBlock passes the connection failure on as a CommunicationException.
            imager.FindNextBlock(new Block(0, 1), false);
            fail();
        } catch (CommunicationException ex) {
        }
    }

    @Test
    public void readAnswersNullWhenPoolIsInUse() throws Exception {
        ClientDeviceReader reader = new ClientDeviceReader((byte) 0, 512, new ClientDeviceMappingController(router));
        Block block = new Block(0, 256);
        // Sixteen reads take all sixteen pool buffers, since none is freed in between.
        for (int i = 0; i < 16; i++) {
            assertNotNull(reader.Read(block, IOMode.UDMA, 0, false, false));
        }
        // A seventeenth read gets null instead of an exception.
        assertNull(reader.Read(block, IOMode.UDMA, 0, false, false));
        // Releasing the reader's buffers lets a read succeed again.
        reader.FreeAllCopyBuffers();
        assertNotNull(reader.Read(block, IOMode.UDMA, 0, false, false));
        // The pool is one shared instance, so it is emptied again for the other tests.
        reader.FreeAllCopyBuffers();
    }
}
