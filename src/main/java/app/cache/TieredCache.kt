package app.cache

/**
 * Cache implementation with two LRU evictors. Cache entries are first stored in a low hit list. Once an item has been read often enough it moves to a high hit list. Items get evicted from the low hit list when it is full. For the high hit list LRU eviction policy is applied.
 */
class TieredCache<T> (
    maxCacheSize: Int,
    lowHitLinkedListHead: CacheNode<T>,
    lowHitLinkedListTail: CacheNode<T>,
    highHitLinkedListHead: CacheNode<T>,
    highHitLinkedListTail: CacheNode<T>
)
{
    /**
     * Total no of items cache can store
     */
    private var maxSize = maxCacheSize
    /**
     * Index to store cache entries.
     */
    private var index = mutableMapOf<String, CacheNode<T>>()

    /**
     * List to store low hit items
     */
    private var lowHitList: CacheList<T> = CacheList(lowHitLinkedListHead, lowHitLinkedListTail)

    /**
     * List to store high hit items
     */
    private var highHitList: CacheList<T> = CacheList(highHitLinkedListHead, highHitLinkedListTail)

    /**
     * Hit threshold to move item into high hit item section
     */
    private val hitThreshold = 2

    /**
     * Provides capacity for high hit list
     */
    private fun getHighHitCapacity(): Int {
        // Gets the remainder, so an odd size favours this list: maxSize 51 gives low 25 and high
        // 26.
        return maxSize - getLowHitCapacity()
    }

    /**
     * Provides capacity for low hit list
     */
    private fun getLowHitCapacity(): Int {
        // Integer halving: 50 gives 25, 1 gives 0.
        return maxSize / 2
    }

    /**
     * Insert cache entries in cache, New cache entries are first inserted to low hit list. If updating an existing entry, it will not hit the low hit list
     */
    fun put(key: String, data: T) {
        // Existing key: the value is replaced in place, keeping list position and hit count.
        index[key]?.let {
            it.value = data
        } ?: run {
            val node = CacheNode(key, data)
            // With capacity 0 the list stays empty, evictOldest returns null, and the entry is not
            // stored.
            if (lowHitList.size < getLowHitCapacity()) {
                lowHitList.append(node)
            } else if (lowHitList.evictOldest()?.also { index.remove(it.key) } != null) {
                lowHitList.append(node)
            } else {
                return
            }
            // Indexed only after the node has joined a list.
            index[key] = node
        }
    }

    /**
     * removes an entry from cache, from the list that holds it.
     */
    fun remove(key:String) {
        // Absent keys are ignored.
        index[key]?.let {
            removeNode(it)
            index.remove(key)
            return
        }
     }

    /**
     * removes a node from cache
     */
    public fun removeNode(node: CacheNode<T>) {
        // Nodes reach the high hit list when their hit count reaches the threshold.
        if (node.hitCount >= hitThreshold) highHitList.remove(node) else lowHitList.remove(node)
    }

    /**
     * Get entry from cache. This will only return cached entries. cache will not query associated DB
     */
    fun get(key: String): T? {
        // If node does not exists in memory DB return null
        index[key]?.let {
            // If hit count is less than threshold move item to end of low hit list.
            if (it.hitCount < hitThreshold) {
                // hitCount starts at 0, so the second read raises it to 2 and promotes the node.
                lowHitList.moveToEnd(it)
                // If hit count hit the threshold move item to High hit list
                if (it.hitCount == hitThreshold) {
                    // Leaves the low list before joining the high list, so it is never linked into
                    // both.
                    lowHitList.remove(it)
                    // If high hit list has room append item to it, otherwise evict its oldest item first
                    if (highHitList.size < getHighHitCapacity()) {
                        highHitList.append(it)
                    } else if (highHitList.evictOldest()?.also { evicted -> index.remove(evicted.key) } != null) {
                        highHitList.append(it)
                    }
                }
            } else {
                // If hit count is above threshold item will be moved to end of high hit list. This keeps the order in which nodes of the high hit list get evicted
                highHitList.moveToEnd(it)
            }
            // return value
            return it.value
        }
        // Misses leave the lists and hit counts untouched.
        return null
    }

    /**
     * return all entries for cache node
     */
    fun entries(): MutableIterator<MutableMap.MutableEntry<String, CacheNode<T>>> = index.entries.iterator()

    /**
     * clears all cache entries
     */
    fun clear() {
        index.clear()
        while (lowHitList.evictOldest() != null) { }
        while (highHitList.evictOldest() != null) { }
    }
}
