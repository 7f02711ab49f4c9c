package mx.lanrilix.training.ui

/**
 * Maps a list index to the key of that item; index must be in range.
 */
private class HomeKey<T>(private val key: (T)->Any, private val items: List<T>): (Int)->Any { override fun invoke(index: Int) = key(items[index]) }
