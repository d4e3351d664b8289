/*
 * Robolectric tests for the settings tab. They check that the prize list, history list, edit form,
 * refill and reset buttons and the admin password gate stay in step with the database. Writes made
 * directly through the DAO reach the screen asynchronously, so the helpers advance the held clock
 * until a tagged node shows the expected text. Rows are found by tags built from prize or history
 * ids, and the list is scrolled to each row before it is checked.
 */
package com.example.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.FreshProcess
import com.example.MainActivity
import com.example.data.AppDatabase
import com.example.data.DrawHistoryEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GaraponSettingsScreenTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshProcess()).around(rule)

    private val dao get() = AppDatabase.getDatabase(rule.activity).garaponDao()

    @Before
    fun openSettings() {
        rule.mainClock.autoAdvance = false
        rule.advanceUntil { runBlocking { dao.getAllPrizes().size == 11 } }
        rule.onNodeWithTag("nav_tab_settings").performClick()
        // Advancing 500 ms lets the tab switch finish before any test looks at the list.
        rule.mainClock.advanceTimeBy(500)
    }

    /** Scrolls the list to a node; the list scrolls by animation, so the clock runs meanwhile. */
    private fun show(tag: String) {
        rule.mainClock.autoAdvance = true
        rule.onNodeWithTag("settings_list").performScrollToNode(hasTestTag(tag))
        // Auto-advance is switched off again right away, so the tests go back to driving time
        // themselves.
        rule.mainClock.autoAdvance = false
    }

    private fun awaitCount(id: Int, text: String) {
        show("prize_count_$id")
        // A row's count reads "remaining / initial". For example, prize 3 reads "2 / 5" once its
        // remaining count is set to 2.
        rule.advanceUntilShown(hasTestTag("prize_count_$id") and hasText(text))
    }

    private fun assertRowShows(tag: String, text: String): SemanticsNodeInteraction {
        show(tag)
        return rule.onNode(hasTestTag(tag) and hasAnyDescendant(hasText(text))).assertExists()
    }

    private fun type(tag: String, text: String) {
        rule.onNodeWithTag(tag).performTextReplacement(text)
        // The 100 ms advance lets the field recompose before the next step reads state such as
        // whether the save button is enabled.
        rule.mainClock.advanceTimeBy(100)
    }

    private fun click(tag: String) {
        show(tag)
        rule.onNodeWithTag(tag).performClick()
        rule.mainClock.advanceTimeBy(200)
    }

    @Test
    fun statusListsEveryPrizeAndFollowsTheDatabase() {
        for (prize in runBlocking { dao.getAllPrizes() }) {
            // Each seeded prize must show its own counts and rank name.
            awaitCount(prize.id, "${prize.remainingCount} / ${prize.initialCount}")
            assertRowShows("prize_row_${prize.id}", prize.rankName)
        }
        assertRowShows("prize_row_1", "ハワイペア旅行")
        // Index 2 of getAllPrizes is prize 3. Its initial count of 5 stays the same while its
        // remaining count drops to 2.
        runBlocking { dao.updatePrize(dao.getAllPrizes()[2].copy(remainingCount = 2)) }
        awaitCount(3, "2 / 5")
    }

    @Test
    fun historyListsDrawsNewestFirstAndClears() {
        runBlocking {
            // The timestamps 1_000 and 2_000 make the second insert the newer draw. The tags
            // history_row_1 and history_row_2 follow insertion order, as the checks below show.
            dao.insertHistory(DrawHistoryEntity(prizeId = 5, rankName = "5等", rewardName = "お米 5kg", ballColorHex = "#4CAF50", drawTimestamp = 1_000))
            dao.insertHistory(DrawHistoryEntity(prizeId = 1, rankName = "1等", rewardName = "ハワイペア旅行", ballColorHex = "#FFD700", drawTimestamp = 2_000))
        }
        show("history_row_1")
        rule.advanceUntilShown(hasTestTag("history_row_2"))
        val older = assertRowShows("history_row_1", "5等 お米 5kg")
        val newer = assertRowShows("history_row_2", "1等 ハワイペア旅行")
        // A smaller top in root coordinates means the newer draw sits higher, so the list shows
        // the newest draw first.
        assertTrue(newer.fetchSemanticsNode().boundsInRoot.top < older.fetchSemanticsNode().boundsInRoot.top)

        click("clear_history_button")
        rule.advanceUntil { rule.onAllNodes(hasTestTag("history_row_2")).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, runBlocking { dao.getAllHistoryFlow().first() }.size)
    }

    @Test
    fun editSavesAPrizeAndRefusesACountThatIsNotAWholeNumber() {
        click("edit_prize_6")
        type("edit_rank", "特賞")
        type("edit_reward", "図書カード")
        type("edit_color", "#123456")
        type("edit_initial", "3.5")
        // 3.5 is not a whole number, so save stays disabled until the field holds 4.
        rule.onNodeWithTag("edit_save").assertIsNotEnabled()
        type("edit_initial", "4")
        type("edit_remaining", "3")
        rule.onNodeWithTag("edit_save").assertIsEnabled()
        click("edit_save")

        awaitCount(6, "3 / 4")
        assertRowShows("prize_row_6", "特賞")
        assertRowShows("prize_row_6", "図書カード")
        // The colour is checked in the database, where index 5 is prize 6.
        assertEquals("#123456", runBlocking { dao.getAllPrizes()[5].ballColorHex })
    }

    @Test
    fun addOneBallRefillAndFullReset() {
        click("add_ball_11")
        // Adding one ball to prize 11 raises both of its counts from 300 to 301.
        awaitCount(11, "301 / 301")

        runBlocking {
            dao.updatePrize(dao.getAllPrizes()[4].copy(remainingCount = 2))
            dao.updatePrize(dao.getAllPrizes()[3].copy(rewardName = "変更後"))
            dao.insertHistory(DrawHistoryEntity(prizeId = 5, rankName = "5等", rewardName = "お米 5kg", ballColorHex = "#4CAF50"))
        }
        awaitCount(5, "2 / 15")
        // Resetting counts sets every remaining count back to its initial count, so 2 / 15 becomes
        // 15 / 15. The history row is kept.
        click("reset_counts_button")
        awaitCount(5, "15 / 15")
        assertEquals(1, runBlocking { dao.getAllHistoryFlow().first() }.size)

        // A full reset goes further. Prize 11 returns to 300 / 300, the history empties, and prize
        // 4's edited reward returns to its default name.
        click("full_reset_button")
        awaitCount(11, "300 / 300")
        rule.advanceUntil { runBlocking { dao.getAllHistoryFlow().first().isEmpty() } }
        assertRowShows("prize_row_4", "テーマパークペアパスポート")
    }

    private fun tap(node: SemanticsNodeInteraction) {
        node.performClick()
        // The 300 ms advance lets a dialog open or close after the click.
        rule.mainClock.advanceTimeBy(300)
    }

    private fun submitPassword(password: String) {
        rule.onNodeWithTag("admin_password_auth_input").performTextInput(password)
        tap(rule.onNodeWithTag("admin_password_auth_submit"))
    }

    private fun savePassword(password: String) {
        show("admin_password_input")
        rule.onNodeWithTag("admin_password_input").performTextReplacement(password)
        // After the save, the helper leaves for the play tab and comes back. Reopening the
        // settings tab is what brings up the password dialog when a password is set.
        click("admin_password_save")
        rule.onNodeWithTag("nav_tab_play").performClick()
        tap(rule.onNodeWithTag("nav_tab_settings"))
    }

    @Test
    fun passwordGuardsTheSettingsTabAndSurvivesARestart() {
        savePassword("1234")
        // A wrong password shows an error. Cancelling closes the dialog and leaves the play tab
        // selected.
        submitPassword("0000")
        rule.onNodeWithText("パスワードが正しくありません").assertExists()
        tap(rule.onNodeWithText("キャンセル"))
        rule.onNodeWithTag("admin_password_auth_input").assertDoesNotExist()
        rule.onNodeWithTag("nav_tab_play").assertIsSelected()

        // The top-bar toggle asks too; the right password opens settings
        tap(rule.onNodeWithContentDescription("設定を開く"))
        // The correct password opens the settings list.
        submitPassword("1234")
        rule.onNodeWithTag("settings_list").assertExists()

        // Back on play, the lock closes again
        rule.onNodeWithContentDescription("ガラポンに戻る").performClick()
        // Returning to play locks the tab again, so the next visit asks for the password once
        // more.
        tap(rule.onNodeWithTag("nav_tab_settings"))
        rule.onNodeWithTag("admin_password_auth_input").assertExists()

        // A new start of the activity still asks for it
        rule.activityRule.scenario.close()
        // The saved password outlives the closed activity, so the relaunched activity asks for it
        // again.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.mainClock.advanceTimeBy(300)
            tap(rule.onNodeWithTag("nav_tab_settings"))
            submitPassword("1234")

            // An empty password removes the gate
            savePassword("")
            // Saving an empty password removes the gate, so the helper's return trip opens the
            // list with no dialog.
            rule.onNodeWithTag("settings_list").assertExists()
        }
    }
}
