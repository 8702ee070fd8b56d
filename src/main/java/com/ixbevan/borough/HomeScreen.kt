/*
 * Builds the home screen in Compose: a title-only intro, then a column that fades and rises into
 * place, with a search field and a profile button above either the game grid or the guest's
 * profile. Favourites are read from the shared preferences at creation and kept in a Compose state
 * that a preference listener refreshes, so every card's star follows each write to the
 * "favourites" key. The grid filters a once-sorted catalogue by the query on each recomposition,
 * and tapping a card starts GameActivity with the game's address and name. The profile view loads
 * the player and the board into states owned by the activity, offers a retry on failure and shares
 * the name and points through a chooser.
 */
package com.ixbevan.borough

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The app ships English only, so the text comes back as given; one translation with NativeActivity.tr. */
internal fun bopletTr(text: String): String = NativeActivity.tr(text)

/**
 * The home screen: the games with search and favourites, and the guest's profile. Its file is not named
 * MainActivity.kt: the Compose compiler would name this file's lambdas
 * ComposableSingletons$MainActivityKt, the class that ComposableSingletons.kt holds already.
 */
class MainActivity : NativeActivity() {
    // Read only by Profile; when true it shows the failure text and Retry in place of the player
    // and board, whatever those states hold.
    private val error = mutableStateOf(false)
    // Stays an empty object until a load fills it; Profile shows the player only once it has a
    // "name" key, and share() falls back to an empty name and 0 points through optString and
    // optInt.
    private val player = mutableStateOf(JSONObject())
    // Its "players" array gives the ranked rows; without one the board shows zero rows.
    private val board = mutableStateOf(JSONObject())
    // Paths of the games marked as favourite; onCreate and the listener write it, and each Games
    // recomposition reads the current set.
    private val favourites = mutableStateOf(emptySet<String>())

    /** Held here because the preferences keep their listeners only weakly. */
    private val favouritesListener = SharedPreferences.OnSharedPreferenceChangeListener { saved, _ ->
        favourites.value = saved.getStringSet("favourites", emptySet())!!
    }

    // super.onCreate must come first: NativeActivity sets prefs and quiet there, and the lines
    // below and Home read both.
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Seeded before registering, since the listener only reports changes made after it is
        // registered.
        favourites.value = prefs.getStringSet("favourites", emptySet())!!
        prefs.registerOnSharedPreferenceChangeListener(favouritesListener)
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { Home() } } }
    }

    // Runs the intro timer and then the opening animation, in that order, in one coroutine started
    // on first composition; the states are remembered, so recompositions keep them.
    @Composable
    private fun Home() {
        // With animations off (quiet) the intro starts cleared and the grid shows on the first
        // frame.
        val intro = remember { mutableStateOf(!quiet) }
        // 0 means hidden and shifted down, 1 means in place; starting at 1 when quiet leaves
        // nothing to animate.
        val opening = remember { Animatable(if (quiet) 1f else 0f) }
        var query by remember { mutableStateOf("") }
        var profile by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            bopletIntroTimer(intro)
            openingAnimation(opening)
        }
        // Enabled only while the profile shows, so back there returns to the games; on the games
        // back keeps its default handling.
        BackHandler(profile) { profile = false }
        if (intro.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(bopletTr("Boplet"), style = MaterialTheme.typography.displayMedium)
            }
            // Returning early keeps the search row and the grid out of composition until the intro
            // state turns false.
            return
        }
        Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(12.dp).graphicsLayer {
                // Alpha is clamped to 0..1 in case the value runs past its ends; the translation
                // is not clamped, so a value above 1 lifts the column slightly above its place.
                alpha = opening.value.coerceIn(0f, 1f)
                // At 0.5 the column is half transparent and 24dp below its place; at 1 it sits at
                // 0.
                translationY = (1 - opening.value) * 48.dp.toPx()
            }
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    query, { query = it }, Modifier.weight(1f),
                    placeholder = { Text(bopletTr("Search games")) },
                    leadingIcon = ComposableSingletons.MainActivityKt.searchIconLambda,
                    singleLine = true
                )
                // The description gives the icon a "Profile" label for accessibility and for the
                // tests, which find it by that text.
                Box(Modifier.clickable { profile = true }.semantics { contentDescription = bopletTr("Profile") }) {
                    ComposableSingletons.MainActivityKt.personIconLambda()
                }
            }
            // Only one of the two fills the area under the search row; the query survives opening
            // the profile because Home remembers it.
            if (profile) Profile() else Games(query)
        }
    }

    @Composable
    private fun Games(query: String) {
        // Sorted once with GroupOrder and remembered, so typing only refilters; the tests expect
        // Daily games first, then Arcade, then the rest.
        val games = remember { GameCatalog.ALL.sortedWith(GroupOrder()) }
        // An empty query keeps every game; otherwise a case-insensitive substring of the name or
        // of the detail matches, so "word" keeps any game whose name contains "Word".
        val shown = games.filter { query.isEmpty() || it.name.contains(query, true) || it.detail.contains(query, true) }
        // Rebuilt on each recomposition so the cells see the current favourites and filtered list;
        // the grid calls it with its item scope and an index into shown.
        val cell = GameGridItem(shown, this, favourites.value, quiet)
        // Adaptive cells fit as many columns of at least 160dp as the width allows, e.g. 400dp
        // gives two columns of 200dp.
        LazyVerticalGrid(GridCells.Adaptive(160.dp), Modifier.fillMaxSize()) {
            // Keys are game paths, so a card keeps its state, such as its star animation, while
            // filtering moves it; each item spans one cell.
            @Suppress("UNCHECKED_CAST")
            items(
                shown.size,
                key = ItemKeyAt({ (it as GameCatalog.Game).path }, shown) as (Int) -> Any,
                span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, shown),
                contentType = ItemContentTypeAt(NoItemKey, shown)
            ) { cell(this, it) }
        }
    }

    /** One game: its glyph on its colour, name, detail and favourite star; a tap opens the game. */
    @Composable
    internal fun GameCard(game: GameCatalog.Game, fav: Boolean, quiet: Boolean, tr: (String) -> String, onToggle: () -> Unit) {
        // A favourite's star is scaled to 1.25; with animations off it jumps there, otherwise a
        // spring with damping ratio 0.4 bounces past it before settling.
        val star by animateFloatAsState(if (fav) 1.25f else 1f, if (quiet) snap() else spring(0.4f), label = "star")
        Card(
            {
                // The game's path is appended to the games host address, so a path must start with
                // a slash; the title extra is the untranslated name.
                startActivity(Intent(this, GameActivity::class.java)
                    .putExtra("url", "https://games.example" + game.path).putExtra("title", game.name))
            },
            Modifier.padding(6.dp)
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A 48dp circle filled with the game's colour, behind its glyph in the ink
                    // colour.
                    Box(Modifier.size(48.dp).background(Color(game.color), CircleShape), contentAlignment = Alignment.Center) {
                        Text(game.glyph, color = Color(ink), fontSize = 20.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    // The toggle comes from the caller; the icon's description flips between
                    // adding and removing, which is how the tests find the star.
                    IconButton(onToggle) {
                        Icon(
                            Icons.Filled.Star,
                            tr(if (fav) "Remove from favourites" else "Add to favourites"),
                            Modifier.graphicsLayer { scaleX = star; scaleY = star },
                            tint = if (fav) Color(0xFFE0A100) else Color(0xFFBDB6AA)
                        )
                    }
                }
                Text(tr(game.name), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
                Text(tr(game.detail), style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // Loads each time the profile enters composition, so every opening fetches again while the
    // last loaded values stay on screen.
    @Composable
    private fun Profile() {
        val scope = rememberCoroutineScope()
        LaunchedEffect(Unit) { loadProfile(error, player, board) }
        // Null when the board has no "players" array; the row count below is then 0, so rows!! is
        // only reached when the array exists.
        val rows = board.value.optJSONArray("players")
        LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
            // An error wins over any data loaded before it.
            if (error.value) {
                item {
                    Text(bopletTr("The profile could not be loaded."), Modifier.padding(8.dp))
                    // The retry runs in this composition's scope, so closing the profile cancels a
                    // load still in progress.
                    Button({ scope.launch { loadProfile(error, player, board) } }) { Text(bopletTr("Retry")) }
                }
            } else if (player.value.has("name")) {
                item {
                    Text(player.value.optString("name"), style = MaterialTheme.typography.headlineMedium)
                    Text("${player.value.optInt("points")} ${bopletTr("points")}")
                }
                // Rows follow the array's order; the rank is the index plus one, so the first
                // entry shows 1.
                items(rows?.length() ?: 0) { i ->
                    val row = rows!!.getJSONObject(i)
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        // A fixed 32 by 24 dp box keeps the names aligned whatever the rank's
                        // width.
                        Text("${i + 1}", Modifier.size(32.dp, 24.dp))
                        Text(row.optString("name"), Modifier.weight(1f))
                        Text("${row.optInt("points")}")
                    }
                }
                item {
                    // The click action is built from this activity; the tests expect it to open
                    // the share chooser.
                    ListItem(
                        { Text(bopletTr("Share profile")) },
                        Modifier.clickable(onClick = ShareProfileAction(this@MainActivity)),
                        trailingContent = ComposableSingletons.MainActivityKt.arrowLambda
                    )
                }
            }
            // Added in every state, after the error or the player rows, and alone while nothing
            // has loaded yet.
            item(content = ComposableSingletons.MainActivityKt.labelLambda)
        }
    }

    /** Sends "NAME has POINTS points on Boplet" with the site's address through a chooser. */
    fun share() {
        // For a player with 1840 points the text reads "NAME has 1840 points on Boplet:" followed
        // by the games address.
        val text = "${player.value.optString("name")} has ${player.value.optInt("points")} points on Boplet: https://games.example"
        // The chooser wraps the ACTION_SEND intent, which receivers read back from EXTRA_INTENT.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), bopletTr("Share profile")))
    }
}
