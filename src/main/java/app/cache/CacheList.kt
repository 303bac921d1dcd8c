package app.cache

/**
 * Self-referencing double linked list
 */
class CacheList<T>(
    head: CacheNode<T>,
    tail: CacheNode<T>
) {
    /**
     * Indicates total no of items in linked list
     */
    var size = 0
        private set

    /**
     * First item in linked list
     */
    private var head: CacheNode<T>

    /**
     * Last item in linked list
     */
    private var tail: CacheNode<T>

    /**
     * Links the two sentinels into an empty ring: tail.next is head and head.previous is tail.
     */
    init {
        this.head = head
        this.tail = tail
        this.head.previous = this.tail
        this.tail.next = this.head
    }

    /**
     * Appends new node at start of linked list
     */
    fun append(node: CacheNode<T>) {
        // New nodes go just after tail, so the oldest node always sits just before head.
        size++
        this.tail.next?.apply {
            this.previous = node
        }
        node.previous = this.tail
        node.next = this.tail.next
        this.tail.next = node
    }

    /**
     * Moves node to the end of linked list and increments its hit count
     */
    fun moveToEnd(node: CacheNode<T>) {
        remove(node)
        append(node)
        // The hit count rises on every move; TieredCache reads it to decide promotion.
        node.hitCount = node.hitCount + 1
    }

    /**
     * Removes a node from linked list
     */
    fun remove(node: CacheNode<T>) {
        node.next?.apply {
            this.previous = node.previous
        }
        node.previous?.apply {
            this.next = node.next
        }
        size--
    }

    /**
     * Removes oldest item from cache and returns oldest evicted node
     */
    fun evictOldest(): CacheNode<T>? {
        // head.previous being tail means only the sentinels remain, so nothing is evicted.
        if (head.previous != tail) {
            head.previous?.apply {
                remove(this)
                return this
            }
        }
        return null
    }
}
