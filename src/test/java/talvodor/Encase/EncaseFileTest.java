/*
 * Tests EncaseFile writing to Working/test.E01. A written file must be 89 bytes, start with the
 * EVF signature, hold segment number 1 and carry a matching Adler-32 checksum. Opening and closing
 * again without a write must leave the file empty. The other tests expect Write on an unopened
 * file, and a write to a full device, to throw.
 */
package talvodor.Encase;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.Adler32;

import org.junit.Test;

public class EncaseFileTest {
    @Test
    public void writesSegmentAndReopensEmpty() throws Exception {
        File file = new File("Working/test.E01");
        EncaseFile encase = new EncaseFile("test");
        encase.Open();
        encase.Write();
        encase.Close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // 89 bytes are the 13-byte file header plus one 76-byte section.
        assertEquals(89, bytes.length);
        assertArrayEquals(new byte[] {'E', 'V', 'F', 0x09, 0x0D, 0x0A, (byte) 0xFF, 0x00}, Arrays.copyOf(bytes, 8));
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The segment number sits after the 8-byte signature and one more byte.
        assertEquals(1, buffer.getShort(9));
        Adler32 checksum = new Adler32();
        // The checksum covers the section's 72 bytes before its own 4, which start at 13 + 72 =
        // 85.
        checksum.update(bytes, 13, 72);
        assertEquals((int) checksum.getValue(), buffer.getInt(85));
        encase.Open();
        encase.Close();
        assertEquals(0, file.length());
        file.delete();
    }

    @Test(expected = UnsupportedOperationException.class)
    public void writeOnClosedFileThrows() throws Exception {
        new EncaseFile("closed").Write();
    }

    @Test(expected = IOException.class)
    public void failedWriteThrows() throws Exception {
        File file = new File("Working/full.E01");
        file.getParentFile().mkdirs();
        // Writes to /dev/full fail for lack of space, so a write through this link must throw
        // IOException.
        Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
        EncaseFile encase = new EncaseFile("full");
        try {
            encase.Open();
            encase.Write();
        } finally {
            encase.Close();
            file.delete();
        }
    }
}
