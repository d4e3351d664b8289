/*
 * Test helpers that step the paused Compose clock until something appears.
 */
package com.example.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule

/**
 * Runs the paused clock in 100 ms steps until a node matches or 10 s of real time pass: the
 * wheel's frame loop never lets the UI idle, and database work runs on other threads.
 */
fun AndroidComposeTestRule<*, *>.advanceUntil(condition: () -> Boolean) = waitUntil(10_000) {
    mainClock.advanceTimeBy(100)
    condition()
}

/**
 * Any number of matching nodes counts as shown; if none appears in time, waitUntil throws
 * ComposeTimeoutException.
 */
fun AndroidComposeTestRule<*, *>.advanceUntilShown(matcher: SemanticsMatcher) =
    advanceUntil { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
