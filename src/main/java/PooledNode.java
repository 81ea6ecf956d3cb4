// Node of a key-sorted list, recycled through a fixed-size pool
public final class PooledNode implements UiLayout {
    /**
     * Free nodes form a stack in pool, with poolTop indexing the topmost free node. initPool must
     * run before obtain, and obtain needs poolTop to be at least 0.
     */
    static PooledNode[] pool = null;
    static int poolTop = 0;

    PooledNode prev, next;
    byte flags;
    int count;
    int key;
    private PooledNode() {
    	reset();
    }

    static void initPool() {
        pool = new PooledNode[512];
        poolTop = 511;
        for (int i = 0; i < 512; i++) {
        	pool[i] = new PooledNode();
        }
    }

    /**
     * The list is kept in ascending key order behind listHead, and a delta is added to the count
     * stored under key. New nodes are created only for a positive delta; a zero or negative delta
     * on a missing key changes nothing.
     */
    static void update(PooledNode listHead, int key, int flags, int delta) {
        if (listHead != null) {
            if (key < listHead.key) {
                if (delta > 0) {
                	PooledNode node = obtain();
                    node.key = key;
                    node.count = delta;
                    // linkAfter is called on the new node, so the head is linked after it and the
                    // new node ends up in front of listHead rather than behind it.
                    node.linkAfter(listHead);
                }
            } else {
                PooledNode node;
                if (listHead.key == key) {
                    node = listHead;
                } else if (listHead.key > key) {
                    node = null;
                } else {
                    // Stops at the last node whose key is at most the given key. For example, with
                    // keys 0, 3 and 7 and key 5, the walk stops at 3, and 5 is inserted between 3
                    // and 7.
                    for (node = listHead; node.next != null && node.next.key <= key; node = node.next);
                }
                if (node.key == key) {
                	node.count = GameCanvas.addCapped(node.count, 6, delta);
                    // A count at or below zero after addCapped removes the node and returns it to
                    // the pool. The head stays, as callers keep it: its count just drops.
                    if (node.count <= 0 && !listHead.equals(node)) {
                        node.unlink();
                        node.release();
                    }
                } else if (delta > 0) {
                	PooledNode obtained = obtain();
                    obtained.key = key;
                    obtained.count = delta;
                    node.linkAfter(obtained);
                }
            }
        }
    }

    /**
     * Pops the top free node and clears its links and fields, so a node returned by release never
     * carries stale data out of the pool.
     */
    static PooledNode obtain() {
    	PooledNode node = pool[poolTop];
        poolTop--;
        node.reset();
        return node;
    }

    /**
     * Splices node in between this node and its old successor. node.next is overwritten only when
     * this node has a successor, so node should arrive unlinked, as obtain leaves it.
     */
    final void linkAfter(PooledNode node) {
        if (next != null) {
            next.prev = node;
            node.next = next;
        }
        next = node;
        node.prev = this;
    }

    /**
     * Index 0 returns this node and index n follows n next links. The index must be below size(),
     * because the walk does not stop at the end of the list.
     */
    final PooledNode nodeAt(int index) {
    	PooledNode node;
        if (index < 0) {
            node = null;
        } else {
            node = this;
            int i = 0;
            while (i < index) {
                node = node.next;
                i++;
            }
        }
        return node;
    }

    /**
     * Returns the last node reached before a successor whose key is at least key, or the tail. For
     * example, from head 0 over 3 and 7, seekFrom(5) returns 3. This node itself is not tested.
     */
    final PooledNode seekFrom(int key) {
    	PooledNode node = this;
        while (node != null && node.next != null && node.next.key < key) {
            node = node.next;
        }
        return node;
    }

    /**
     * Starts at next, so the head node is never matched even when its key equals key.
     */
    final PooledNode findByKey(int key) {
    	PooledNode node = this.next;
        while (node != null) {
            if (node.key == key) {
                return node;
            }
            node = node.next;
        }
        return null;
    }

    final void reset() {
    	prev = null;
    	next = null;
    	flags = 0;
    	key = 0;
        count = 0;
    }

    final void unlink() {
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        next = null;
        prev = null;
    }

    /**
     * Pushes the node back without clearing it; reset happens in obtain instead. The caller must
     * unlink the node first.
     */
    final void release() {
        poolTop++;
        pool[poolTop] = this;
    }

    /**
     * The count includes this node, so size() - 1 gives the number of entries behind a head.
     */
    final int size() {
        int count = 0;
        PooledNode node = this;
        for (; node != null;) {
        	count++;
        	node = node.next;
        }
        return count;
    }
}
