package com.ixbevan.borough

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Loads the player profile and board off the main thread; flags an error on failure. */
internal suspend fun loadProfile(
    error: MutableState<Boolean>,
    player: MutableState<JSONObject>,
    board: MutableState<JSONObject>
) {
    // Clears any earlier error so a retry starts clean.
    error.value = false
    try {
        val loaded = withContext(Dispatchers.IO) {
            PlayerRepository.profile() to PlayerRepository.board()
        }
        // Assigned only after both loads succeed.
        player.value = loaded.first
        board.value = loaded.second
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of showing as an error.
        throw e
    } catch (_: Exception) {
        error.value = true
    }
}
