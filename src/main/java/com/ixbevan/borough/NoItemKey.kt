package com.ixbevan.borough

/** Default item key: none. */
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? = null
}
