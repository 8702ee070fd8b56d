package com.ixbevan.borough

/** Sorts Daily games first, then Arcade, then all other groups. */
internal class GroupOrder<T : GameCatalog.Game> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Null and unknown groups share rank 2.
        fun rank(group: String?) = when {
            group == "Daily" -> 0
            group == "Arcade" -> 1
            else -> 2
        }
        // Same-group games compare equal, so a stable sort keeps their order.
        return compareValues(rank(o1.group), rank(o2.group))
    }
}
