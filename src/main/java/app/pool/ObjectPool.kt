/*
 * Fixed-capacity stack of reusable objects: release pushes onto items and acquire pops the most
 * recently released one, returning null when empty. release silently drops an item when the pool
 * is full, while releaseUnique throws if the same instance is already pooled and returns false
 * when full.
 */
package app.pool

class ObjectPool {
    val items: Array<Any?>
    var size: Int = 0

    constructor(max: Int) {
        if (max <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        this.items = arrayOfNulls(max)
    }

    constructor() {
        this.items = arrayOfNulls(256)
    }

    fun acquire(): Any? {
        var result: Any? = null
        if (size > 0) {
            size--
            result = items[size]
            // Nulling the vacated slot keeps the pool from holding a reference to an object it has
            // handed out.
            items[size] = null
        }
        return result
    }

    fun release(item: Any) {
        if (size < items.size) {
            items[size] = item
            size++
        }
    }

    fun releaseUnique(instance: Any): Boolean {
        for (i in 0 until size) {
            if (items[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }
}
