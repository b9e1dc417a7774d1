/*
 * Declares one call by which an owner releases every copy buffer it holds.
 */
package Common.Buffers;

public interface CopyBufferAllocatable {
    void FreeAllCopyBuffers();
}
