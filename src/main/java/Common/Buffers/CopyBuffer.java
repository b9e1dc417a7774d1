package Common.Buffers;

public class CopyBuffer {
    private final byte[] __Data;
    // Set by CopyBufferManager; null while the buffer is free.
    CopyBufferAllocatable __Owner;

    CopyBuffer(int size) {
        __Data = new byte[size];
    }

    public byte[] Data() {
        return __Data;
    }
}
