/*
 * Robolectric tests for MainActivity's play tab. Each test turns the wheel with a drag gesture,
 * then checks the result dialog against the newest history row and the prize counts read through
 * the DAO. Every test first holds the compose clock and waits until the database holds its 11
 * default prizes, so the tests drive all timing themselves.
 */
package com.example.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.example.FreshProcess
import com.example.MainActivity
import com.example.data.AppDatabase
import com.example.viewmodel.GaraponViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class GaraponPlayScreenTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs FreshProcess's setup before the compose rule launches the activity, and runs
     * its teardown after the activity has closed.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshProcess()).around(rule)

    /**
     * This is a getter rather than a stored value, so each use fetches the DAO for the activity
     * that is current at that moment.
     */
    private val dao get() = AppDatabase.getDatabase(rule.activity).garaponDao()

    @Before
    fun waitForDefaults() {
        // With auto-advance off, animations only move when a test advances the clock, which keeps
        // the screen captures stable.
        rule.mainClock.autoAdvance = false
        rule.advanceUntil { runBlocking { dao.getAllPrizes().size == 11 } }
    }

    /** Draws the activity's window, as the wheel stands now. */
    private fun screenPixels(): IntArray {
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The drawing must happen on the UI thread. getPixels then fills the array row by row, so
        // two captures can be compared element by element.
        rule.runOnUiThread { root.draw(Canvas(bitmap)) }
        return IntArray(bitmap.width * bitmap.height).also {
            bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        }
    }

    /** A clockwise drag a little over one full turn around the wheel's centre. */
    private fun turnWheel() {
        // The wheel learns its centre when it is drawn.
        screenPixels()
        rule.onNodeWithTag("garapon_wheel_container").performTouchInput {
            val cx = width / 2f
            // The centre sits 15dp above the container's middle, and the path has an 80dp radius.
            val cy = height / 2f - 15.dp.toPx()
            val r = 80.dp.toPx()
            fun at(degrees: Int) = androidx.compose.ui.geometry.Offset(
                cx + r * cos(degrees * PI / 180).toFloat(),
                cy + r * sin(degrees * PI / 180).toFloat()
            )
            // Screen y grows downward, so rising angles sweep clockwise. The path starts at the
            // right-hand side and goes from 0° to 365° in 10° steps, and the last 5° carries the
            // drag past its start.
            down(at(0))
            (10..360 step 10).forEach { moveTo(at(it)) }
            moveTo(at(365))
            up()
        }
    }

    @Test
    fun startShowsThePlayTab() {
        rule.onNodeWithTag("nav_tab_play").assertIsSelected()
        rule.onNodeWithTag("garapon_wheel_container").assertExists()
    }

    @Test
    fun fullTurnDrawsABallAndDismissingAllowsTheNext() {
        turnWheel()
        rule.advanceUntilShown(hasTestTag("draw_result_rank"))
        val row = runBlocking { dao.getAllHistoryFlow().first() }.single()
        rule.onNodeWithTag("draw_result_rank").assertTextEquals(row.rankName)
        rule.onNodeWithTag("draw_result_reward").assertTextEquals(row.rewardName)
        val prizes = runBlocking { dao.getAllPrizes() }
        // 332 is one less than the sum of the default remaining counts, so exactly one ball left
        // the pool.
        assertEquals(332, prizes.sumOf { it.remainingCount })
        assertEquals(prizes.single { it.id == row.prizeId }.initialCount - 1, prizes.single { it.id == row.prizeId }.remainingCount)

        // No second ball while the first is on show, and the wheel stays held
        val held = screenPixels()
        turnWheel()
        // The second turn must be ignored. Two seconds later there is still one history row, and
        // the frame equals the capture taken before the turn.
        rule.mainClock.advanceTimeBy(2000)
        assertEquals(1, runBlocking { dao.getAllHistoryFlow().first() }.size)
        assertArrayEquals(held, screenPixels())

        rule.onNodeWithTag("draw_result_dismiss").performClick()
        // The next turn only draws once the result dialog has left the tree.
        rule.advanceUntil { rule.onAllNodes(hasTestTag("draw_result_rank")).fetchSemanticsNodes().isEmpty() }
        turnWheel()
        rule.advanceUntilShown(hasTestTag("draw_result_rank"))
        assertEquals(2, runBlocking { dao.getAllHistoryFlow().first() }.size)
    }

    @Test
    fun performDrawReportsTheDrawItStarts() {
        val viewModel = ViewModelProvider(rule.activity)[GaraponViewModel::class.java]
        // performDraw returns true when it begins a draw. While the result is still on show, a
        // second call returns false.
        rule.runOnUiThread { assertTrue(viewModel.performDraw {}) }
        rule.advanceUntilShown(hasTestTag("draw_result_rank"))
        rule.runOnUiThread { assertFalse(viewModel.performDraw {}) }
    }

    @Test
    fun turnWithNoBallLeftShowsTheMessageUntilDismissed() {
        // Each prize is written back with a remaining count of 0, so no ball is left to draw.
        runBlocking { dao.insertPrizes(dao.getAllPrizes().map { it.copy(remainingCount = 0) }) }
        turnWheel()
        rule.advanceUntilShown(hasTestTag("spin_message"))
        rule.onNodeWithTag("spin_message").assertTextEquals("玉切れ！設定画面で玉を補充してください。")
        rule.onNodeWithTag("spin_message_dismiss").performClick()
        rule.advanceUntil { rule.onAllNodes(hasTestTag("spin_message")).fetchSemanticsNodes().isEmpty() }
        // An empty pool shows the message but records no draw.
        assertEquals(0, runBlocking { dao.getAllHistoryFlow().first() }.size)
    }
}
