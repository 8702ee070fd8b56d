package com.ixbevan.borough

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Grid cell for one game: its card, favourite state and favourite toggle. */
internal class GameGridItem(
    private val items: List<GameCatalog.Game>,
    private val activity: MainActivity,
    private val favourites: Set<String>,
    private val quiet: Boolean
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val game = items[index]
        val fav = game.path in favourites
        activity.GameCard(
            game,
            fav,
            quiet,
            { bopletTr(it) },
            {
                // Toggle the game's path in the saved favourites
                val now = favourites.toMutableSet()
                // remove returns false when the path is absent, so one call both removes it and
                // detects that it is missing.
                if (!now.remove(game.path)) now += game.path
                // A new set is stored rather than changing favourites in place.
                activity.prefs.edit().putStringSet("favourites", now).apply()
            })
    }
}
