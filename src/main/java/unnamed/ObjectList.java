package unnamed;

/**
 * A ring of nodes with a head node: a list is its head, and an empty list is a head whose next is
 * itself. Every node starts as a ring of one, so remove and append work on fresh nodes too.
 */
public class ObjectList {
    public ObjectList next = this;
    private ObjectList previous = this;

    /**
     * Adds node at the end, before the head.
     */
    public final void append(ObjectList node) {
        node.next = this;
        node.previous = this.previous;
        this.previous.next = node;
        this.previous = node;
    }

    /**
     * Adds node at the front, right after the head.
     */
    public final void add(ObjectList node) {
        this.next.append(node);
    }

    /**
     * Unlinks this node. next is kept, so a loop that removes the node it stands on goes on to the
     * following node. A node already out of a list is left alone.
     */
    public final void remove() {
        if (this.previous == null) {
            return;
        }
        this.previous.next = this.next;
        this.next.previous = this.previous;
        this.previous = null;
    }

    /**
     * The first object of the given type, or null.
     */
    public final ObjectList find(int type) {
        for (ObjectList node = this.next; node != this; node = node.next) {
            if (((GameObject) node).type == type) {
                return node;
            }
        }
        return null;
    }

    public final int size() {
        int count = 0;
        for (ObjectList node = this.next; node != this; node = node.next) {
            count++;
        }
        return count;
    }

    /**
     * The node at index, counted from 0 after the head, or null past the end.
     */
    public final ObjectList get(int index) {
        for (ObjectList node = this.next; node != this; node = node.next) {
            if (index-- == 0) {
                return node;
            }
        }
        return null;
    }
}
