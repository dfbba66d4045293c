/*
 * Singly linked FIFO queue: enqueue appends at tail and dequeue removes at head, with size
 * tracking the count. tail is null whenever head is null.
 */
package unnamed;

import java.util.NoSuchElementException;

final class Queue {
    Node head;
    private Node tail;
    int size;

    public Queue() {
        size = 0;
    }

    public final void enqueue(Object value) {
        ++size;
        if (head == null) {
            head = tail = new Node(value, null);
        } else {
            tail.next = new Node(value, null);
            tail = tail.next;
        }
    }

    public final Object dequeue() {
        if (head == null) {
            throw new NoSuchElementException("No more elements");
        }
        --size;
        Object o = head.value;
        Node old = head;
        head = head.next;
        // Removing the last node also clears tail, so the next enqueue takes the head == null
        // branch.
        if (head == null) {
            tail = null;
        } else {
            // Unlinks the removed node from the rest of the list.
            old.next = null;
        }
        return o;
    }

    public final boolean isEmpty() {
        if (head == null)
            return true;
        return false;
    }

    final class Node {
        public Object value;
        public Node next;

        public Node(Object o, Node n) {
            value = o;
            next = null;
        }

    }
}
