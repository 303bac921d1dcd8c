/*
 * Builds one instance on the first get() using double-checked locking; later calls return it and
 * ignore their argument, because the creator is then discarded.
 */
package app.location

open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var value: T? = null

    fun get(arg: A): T{
        val v = value
        if(v != null)
            return v

        return synchronized(this){
            val v2 = value
            if(v2 != null)
                v2
            else{
                val created = creator!!(arg)
                value = created
                creator = null
                created
            }
        }
    }
}
