/*
 * A singleton holds sixteen buffers of 128 KiB, made once. Each buffer's owner field marks who
 * holds it, and null means free. Allocate, Free and FreeAll all synchronize on that one instance,
 * so an owner is claimed or cleared by one thread at a time.
 */
package Common.Buffers;

import Common.CopyBufferAllocationException;

/**
 * One pool of copy buffers, each handed out to one owner at a time.
 */
public class CopyBufferManager {
    public static final int BUFFER_SIZE = 128 * 1024;
    private static final int BUFFER_COUNT = 16;
    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final CopyBuffer[] __Buffers = new CopyBuffer[BUFFER_COUNT];

    private CopyBufferManager() {
        for (int i = 0; i < BUFFER_COUNT; i++) {
            __Buffers[i] = new CopyBuffer(BUFFER_SIZE);
        }
    }

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    /**
     * Scans in array order, so the lowest freed buffer is reused first; with all sixteen taken it
     * throws instead of waiting.
     */
    public synchronized CopyBuffer Allocate(CopyBufferAllocatable owner) throws CopyBufferAllocationException {
        for (CopyBuffer buffer : __Buffers) {
            if (buffer.__Owner == null) {
                buffer.__Owner = owner;
                return buffer;
            }
        }
        throw new CopyBufferAllocationException("All copy buffers are in use");
    }

    public synchronized void Free(CopyBuffer buffer) {
        buffer.__Owner = null;
    }

    /**
     * Owners are compared by identity, so only buffers allocated to this very object are released.
     */
    public synchronized void FreeAll(CopyBufferAllocatable owner) {
        for (CopyBuffer buffer : __Buffers) {
            if (buffer.__Owner == owner) {
                buffer.__Owner = null;
            }
        }
    }
}
