package com.ixbevan.borough

/** Function reference to Boplet's tr. */
internal object BopletTrThree : (String) -> String {
    /**
     * Adds no behaviour: the result is exactly what bopletTr returns.
     */
    override fun invoke(text: String): String = bopletTr(text)
}
