package app.cache

/**
 * Represents a item in double linked list. In each linked list items are sorted by last time they got hit. On a cache eviction event, element at tail of linked list is evicted
 */
class CacheNode<T> (
    var key: String,
    var value: T
) {
    /**
     * Previous node in linked list.
     */
    var previous: CacheNode<T>? = null

    /**
     * Next node in linked list
     */
    var next: CacheNode<T>? = null

    /**
     * No of times this item was referenced by previous queries
     */
    var hitCount: Int = 0
}
