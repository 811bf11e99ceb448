package circular.list;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * 限定大小的資料列表
 * Note: add 非常右端
 *       remove 最左端
 * @param <E> 資料型態
 */

public class BoundedList<E> extends AbstractList<E> implements RandomAccess {
    /**
     * One slot always stays empty, so head == tail means empty, never full. For example,
     * BoundedList(3) uses 4 slots and holds at most 3 items.
     */
    private final int capacity;
    private int head;
    private int tail;
    private final List<E> items;

    public BoundedList(int capacity) {
        head = 0;
        tail = 0;
        this.capacity = capacity + 1;
        items = new ArrayList<>(Collections.nCopies(this.capacity, null));
    }

    @Override
    public void add(int index, E element) {

        // 判斷是否 List 已經被填滿了
        int size = size();
        // Full means capacity - 1 items because of the reserved empty slot.
        if (size == capacity - 1)
            throw new IllegalStateException("CircularArrayList is filled to capacity. (You may want to remove from front before adding more to back.)");

        // if index is in the range 0 .. list_size
        if (index >= 0 && index <= size) {
            // increaes the back one for space to put new element
            tail = wrapIndex(tail + 1);

            // shift all elemetns to the right, from insertion point to the back end of list.
            if (index < size)
                shiftRight(index, size);

            set(index, element);
        } else
            throw new IndexOutOfBoundsException();
    }

    @Override
    public E get(int index) {
        if (index >= 0 && index < size())
            return items.get(wrapIndex(head + index));
        else
            throw new IndexOutOfBoundsException();
    }

    @Override
    public E remove(int index) {
        int size = size();

        // if index is in the range 0 .. list_size-1
        if (index >= 0 && index < size) {
            // get the element before shift
            E removed = get(index);

            // shift the elements before the deletion point one to the right, then drop the front
            if (index > 0)
                shiftRight(0, index);

            // Earlier items were shifted right over the removed slot, so advancing head drops the
            // duplicate at the front. Removing index 0 only advances head.
            head = wrapIndex(head + 1);
            return removed;
        } else
            throw new IndexOutOfBoundsException();
    }

    @Override
    public E set(int index, E element) {
        if (index >= 0 && index < size())
            return items.set(wrapIndex(head + index), element);
        else
            throw new IndexOutOfBoundsException();
    }

    @Override
    public int size() {
        // Example: capacity 4, head 3, tail 1 gives 1 - 3 + 4 = 2 items.
        return tail - head + (tail < head ? capacity : 0);
    }

    /**
     * Copies from the top down so each item is moved before it is overwritten.
     */
    private void shiftRight(int lowerBound, int upperBound) {
        for (int i = upperBound - 1; i >= lowerBound; i--) {
            set(i + 1, get(i));
        }
    }

    /**
     * Java's % can return a negative value, so capacity is added back. For example, -1 becomes
     * capacity - 1.
     */
    private int wrapIndex(int n) {
        int result = n % capacity;
        return (result < 0 ? result + capacity : result);
    }
}
