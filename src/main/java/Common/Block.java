/*
 * Holds a sector range as a first LBA and a count. It is immutable and serializable, so it can go
 * into command packets. Two blocks are equal when both values match, and toString shows them as
 * [lba, count], e.g. [256, 256].
 */
package Common;

import java.io.Serializable;
import java.util.Objects;

public class Block implements Serializable {
    private final long __Lba;
    private final long __Count;

    public Block(long lba, long count) {
        __Lba = lba;
        __Count = count;
    }

    public long LBA() {
        return __Lba;
    }

    public long Count() {
        return __Count;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Block && ((Block) obj).__Lba == __Lba && ((Block) obj).__Count == __Count;
    }

    @Override
    public int hashCode() {
        return Objects.hash(__Lba, __Count);
    }

    @Override
    public String toString() {
        return "[" + __Lba + ", " + __Count + "]";
    }
}
