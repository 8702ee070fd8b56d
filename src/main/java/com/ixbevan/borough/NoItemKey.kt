package com.ixbevan.borough

/** Default item key: none. */
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(p1: Any?): Any? = null
}
