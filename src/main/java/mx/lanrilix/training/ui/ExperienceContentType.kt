package mx.lanrilix.training.ui

/**
 * Maps a list index to that item's content type; index must be in range.
 */
private class ExperienceContentType<T>(private val contentType: (T)->Any, private val items: List<T>): (Int)->Any { override fun invoke(index: Int) = contentType(items[index]) }
