/*
 * ArrayList made public in removeRange, plus a helper copying a span of a byte list into an array.
 */
package app.log.command;

import java.util.ArrayList;
import java.util.List;

public class ByteList<E> extends ArrayList<E> {

    /**
     * Copies indexes from to to-1 of oldList, not of this list; a null element fails on unboxing.
     */
    public byte[] sliceToBytes(int from, int to, ByteList<Byte> oldList) {
        List<Byte> newList = oldList.subList(from, to);
        final byte[] bytes = new byte[to - from];
        int i = 0;
        for (byte b : newList) {
            bytes[i++] = b;
        }
        return bytes;
    }

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }
}
