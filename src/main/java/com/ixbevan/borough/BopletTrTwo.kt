package com.ixbevan.borough

/** Function reference to Boplet's tr, used by the game grid. */
internal object BopletTrTwo : (String) -> String {
    /**
     * As an object, one shared instance serves every caller.
     */
    override fun invoke(text: String): String = bopletTr(text)
}
