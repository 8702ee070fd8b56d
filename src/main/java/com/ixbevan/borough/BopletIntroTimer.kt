package com.ixbevan.borough

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Keeps the intro on screen briefly, then clears it.
 */
internal suspend fun bopletIntroTimer(introState: MutableState<Boolean>) {
    // Only a showing intro is timed; a cleared one returns immediately.
    if (introState.value) {
        delay(850)
        introState.value = false
    }
}
