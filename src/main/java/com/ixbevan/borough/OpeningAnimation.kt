/*
 * Suspends until progress springs to 1.
 */
package com.ixbevan.borough

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Springs the opening progress up to 1.
 */
internal suspend fun openingAnimation(progress: Animatable<Float, AnimationVector1D>) {
    // The spring has damping ratio 0.64 and stiffness 190; damping below 1 lets it overshoot
    // before settling.
    progress.animateTo(
        1f,
        spring(0.64f, 190f)
    )
}
