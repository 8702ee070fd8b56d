package com.ixbevan.borough

/** Function reference to Boplet's tr. */
internal object BopletTrOne : (String) -> String {
    /**
     * Forwards the text as-is to bopletTr and holds no state.
     */
    override fun invoke(text: String): String = bopletTr(text)
}
