/*
 * Drives the home screen under Robolectric through the semantics helpers, waiting for text to
 * appear rather than using Compose's test rule. Each test launches MainActivity from the launcher
 * intent and records the controller so teardown can end it; profile tests start a local GamesHost
 * serving a JSON stub and point PlayerRepository.host at it. The tests cover the intro and the
 * grid's group order, search, favourites kept across launches, opening a game, the quiet start,
 * and the profile's load, retry, back and share.
 */
package com.ixbevan.borough

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.GamesHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1400dp")
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set only by the profile tests and closed in tearDown.
     */
    private var host: GamesHost? = null
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Ends the screens and runs their last frames: a frame left pending when Robolectric clears the
     * main looper would keep Compose's shared main dispatcher waiting in the next test.
     */
    @After fun tearDown() {
        launched.forEach { it.pause().stop().destroy() }
        // One second of main-looper time lets the pending frames run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        host?.close()
    }

    /** Starts the launcher activity of the manifest, as the system does. */
    private fun launch(): MainActivity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).also { launched += it }.setup().get()
    }

    /**
     * One game per node whose words include a catalogue name, in node order; nodes without a game
     * name are dropped.
     */
    private fun MainActivity.shownGames() = nodes().mapNotNull { n -> GameCatalog.ALL.find { it.name in n.words() } }

    @Test fun introShowsThenClearsAndTheGridListsEveryGameByGroup() {
        val home = launch()
        home.node("Boplet")
        home.node("Wordle")
        assertTrue(home.nodes().none { "Boplet" in it.words() })
        // Daily maps to 0, Arcade to 1 and any other group to 2; a sorted list of these means the
        // groups appear in that order.
        val groups = home.shownGames().map { listOf("Daily", "Arcade").indexOf(it.group).let { i -> if (i < 0) 2 else i } }
        assertEquals(21, groups.size)
        assertEquals(groups.sorted(), groups)
    }

    @Test fun searchNarrowsByNameOrDetailIgnoringCase() {
        val home = launch()
        home.node("Wordle")
        // The search field is the node that accepts SetText.
        val field = home.nodes().first { it.config.contains(SemanticsActions.SetText) }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString("word"))
        home.node("word")
        // Matches come in grid order, by name or by detail, ignoring case.
        assertEquals(listOf("Wordle", "Crossword", "Spelling", "Wordsearch", "Ladder"), home.shownGames().map { it.name })
        // Clearing the query brings every game back.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(""))
        home.node("Slipstream")
        assertEquals(21, home.shownGames().size)
    }

    @Test fun starTogglesTheFavouriteAndItSurvivesARestart() {
        val home = launch()
        home.node("Wordle").children.first { "Add to favourites" in it.words() }.click()
        // A favourite is stored as the game's path.
        assertEquals(setOf("/games/daily-word-game"), home.prefs.getStringSet("favourites", null))
        assertTrue("Remove from favourites" in home.node("Wordle").children.flatMap { it.words() })
        // A second launch reads the same preferences, so the star starts filled.
        val restarted = launch()
        restarted.node("Wordle").children.first { "Remove from favourites" in it.words() }.click()
        assertEquals(emptySet<String>(), restarted.prefs.getStringSet("favourites", null))
    }

    @Test fun tappingACardOpensTheGame() {
        val home = launch()
        home.node("Wordle").click()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(GameActivity::class.java.name, started.component!!.className)
        assertEquals("https://games.example/games/daily-word-game", started.getStringExtra("url"))
        assertEquals("Wordle", started.getStringExtra("title"))
    }

    @Test fun withAnimationsOffTheIntroIsNotShown() {
        // A duration scale of 0 sets quiet, so the first frame already shows the grid.
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val home = launch()
        assertTrue(home.nodes().any { "Wordle" in it.words() })
        assertFalse(home.nodes().any { "Boplet" in it.words() })
    }

    @Test fun profileShowsTheGuestAndTheBoardAndBackReturnsToTheGames() {
        host = GamesHost("stubs/players.json")
        PlayerRepository.host = host!!.url()
        // The cookie is set on the stub host, the address PlayerRepository reads its cookies for.
        CookieManager.getInstance().setCookie(host!!.url(), "guest=Tobi")
        val home = launch()
        home.node("Profile").click()
        home.node("960 points")
        val texts = home.nodes().flatMap { it.words() }
        // The player's name is the text just before the points line.
        assertEquals("Tobi", texts[texts.indexOf("960 points") - 1])
        // Board rows read as rank, name and points in turn.
        assertEquals(listOf("1", "Ines", "2310", "2", "Mara", "1840", "3", "Tobi", "960"),
            texts.subList(texts.indexOf("1"), texts.indexOf("1") + 9))
        // Back closes the profile rather than the activity.
        home.onBackPressedDispatcher.onBackPressed()
        home.node("Wordle")
    }

    @Test fun aFailedLoadOffersRetryWhichLoadsAgain() {
        host = GamesHost("stubs/players.json")
        // A path prefix the stub does not serve makes the load fail.
        PlayerRepository.host = host!!.url() + "/missing"
        val home = launch()
        home.node("Profile").click()
        home.node("The profile could not be loaded.")
        // Retry reads host again, so restoring it makes the next load succeed.
        PlayerRepository.host = host!!.url()
        home.node("Retry").click()
        home.node("Mara")
    }

    @Test fun shareSendsTheNameAndPoints() {
        host = GamesHost("stubs/players.json")
        PlayerRepository.host = host!!.url()
        val home = launch()
        home.node("Profile").click()
        home.node("1840 points")
        home.node("Share profile").click()
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", sent.type)
        assertEquals("Mara has 1840 points on Boplet: https://games.example", sent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
