/*
 * Maps a list index to the content type of the item at that index.
 */
package mx.lanrilix.training.ui

internal class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The index must lie within the bounds of items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
