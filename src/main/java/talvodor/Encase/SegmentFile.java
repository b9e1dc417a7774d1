package talvodor.Encase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Adler32;

/**
 * One segment file of an E01 set, in the EWF version 1 layout: the file header, then the "done"
 * section that ends a segment file.
 */
public class SegmentFile {
    private static final byte[] SIGNATURE = {'E', 'V', 'F', 0x09, 0x0D, 0x0A, (byte) 0xFF, 0x00};
    private static final int HEADER_SIZE = 13;
    private static final int SECTION_SIZE = 76;
    private static final int SECTION_TYPE_SIZE = 16;
    private static final int SECTION_PADDING = 40;

    private final short segmentNumber;

    public SegmentFile() {
        this.segmentNumber = 1;
    }

    public byte[] Serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + SECTION_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(SIGNATURE).put((byte) 1).putShort(this.segmentNumber).putShort((short) 0);
        // The "done" section is the last one, so its next-section offset is its own.
        buffer.put(Arrays.copyOf("done".getBytes(StandardCharsets.US_ASCII), SECTION_TYPE_SIZE));
        buffer.putLong(HEADER_SIZE).putLong(SECTION_SIZE);
        buffer.position(buffer.position() + SECTION_PADDING);
        Adler32 checksum = new Adler32();
        checksum.update(buffer.array(), HEADER_SIZE, SECTION_SIZE - 4);
        buffer.putInt((int) checksum.getValue());
        return buffer.array();
    }
}
