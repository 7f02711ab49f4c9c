package mx.lanrilix.training.ui

// Content type lookup that gives every item the same (null) type.
internal object NullItemType : (Any?) -> Any? {
  /**
   * Returning null for every item puts all items in one content type, so any item's composition
   * can be reused for any other.
   */
  override fun invoke(item: Any?): Any? = null
}
