/*
 * Lazily builds one instance per holder with double-checked locking: a volatile fast-path read,
 * then a synchronized re-check; after creation the creator is released and later arguments are
 * ignored.
 */
package com.brivofen.android.ottplayer.databasemodule.singleton

open class SingletonHolder<T, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator
  @Volatile private var instance: T? = null

  fun getInstance(arg: A): T {
    val i = instance
    if (i != null) {
      return i
    }

    return synchronized(this) {
      val i2 = instance
      if (i2 != null) {
        i2
      } else {
        val created = creator!!(arg)
        instance = created
        creator = null
        created
      }
    }
  }

}
