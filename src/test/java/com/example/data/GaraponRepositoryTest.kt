/*
 * Tests GaraponRepository against a real database under Robolectric. It covers seeding on first
 * start, drawing only from prizes with balls left, adding balls, refilling, and the Flows emitting
 * again after writes. The FreshProcess rule gives each test an empty database, and calling restart
 * in the middle of a test reopens the same file, as a later app start would.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.FreshProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GaraponRepositoryTest {
    @get:Rule
    val database = FreshProcess()

    private fun open(): Pair<GaraponDao, GaraponRepository> {
        val dao = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext<Context>()).garaponDao()
        return dao to GaraponRepository(dao)
    }

    /**
     * single throws when no prize, or more than one, has the id, so a missing row fails the test
     * at once.
     */
    private suspend fun GaraponDao.prize(id: Int) = getAllPrizes().single { it.id == id }

    @Test
    fun firstStartSeedsDefaultsAndLaterStartFillsEmptyRankNames() = runBlocking {
        val (dao, repository) = open()
        repository.checkAndPrepopulate()
        val seeded = dao.getAllPrizes()
        assertEquals((1..11).toList(), seeded.map { it.id })
        assertEquals(333, seeded.sumOf { it.remainingCount })
        assertTrue(seeded.all { it.remainingCount == it.initialCount })
        assertEquals("ハワイペア旅行", seeded[0].rewardName)

        // insertPrizes replaces rows that have the same id, so this blanks two rank names in
        // place.
        dao.insertPrizes(listOf(dao.prize(7).copy(rankName = ""), dao.prize(11).copy(rankName = "")))
        repository.drawBall()

        // A later start of the app: the same file, opened again
        database.restart()
        val (reopened, restarted) = open()
        restarted.checkAndPrepopulate()
        // After reopening, prize 7's rank name is filled back in and prize 11's stays blank. The
        // one draw leaves 333 minus 1 = 332 balls, and its history row survives.
        assertEquals("7等", reopened.prize(7).rankName)
        assertEquals("", reopened.prize(11).rankName)
        assertEquals(332, reopened.getAllPrizes().sumOf { it.remainingCount })
        assertEquals(1, restarted.allHistoryFlow.first().size)
    }

    @Test
    fun drawBallTakesOnlyBallsThatAreLeftAndRecordsEach() = runBlocking {
        val (dao, repository) = open()
        // After seeding, the replacing insert sets every prize except 3 to zero balls in a single
        // call.
        repository.checkAndPrepopulate()
        // Only prize 3 keeps its 5 balls
        dao.insertPrizes(dao.getAllPrizes().map { if (it.id == 3) it else it.copy(remainingCount = 0) })

        val drawn = repository.drawBall()!!
        assertEquals(3, drawn.id)
        // The returned prize and the stored row both show 5 minus 1 = 4, and the history row
        // copies the prize's id, names and colour.
        assertEquals(4, drawn.remainingCount)
        assertEquals(4, dao.prize(3).remainingCount)
        val row = repository.allHistoryFlow.first().single()
        assertEquals(listOf(3, "3等", "ブランド高級和牛", "#CD7F32"), listOf(row.prizeId, row.rankName, row.rewardName, row.ballColorHex))

        // Four more draws use up prize 3. The next draw finds no ball and returns null without
        // adding history, so five rows remain.
        repeat(4) { assertEquals(3, repository.drawBall()?.id) }
        assertNull(repository.drawBall())
        assertEquals(5, repository.allHistoryFlow.first().size)
        assertTrue(dao.getAllPrizes().all { it.remainingCount == 0 })
    }

    @Test
    fun forceAddBallRaisesInitialCountOnlyWhenFull() = runBlocking {
        val (dao, repository) = open()
        repository.checkAndPrepopulate()
        repository.forceAddBall(1)
        // Prize 1 starts at 1 of 1, and because it is full, both counts go up. Prize 3 at 3 of 5
        // gains only a remaining ball.
        assertEquals(2 to 2, dao.prize(1).let { it.initialCount to it.remainingCount })

        dao.updatePrize(dao.prize(3).copy(remainingCount = 3))
        repository.forceAddBall(3)
        assertEquals(5 to 4, dao.prize(3).let { it.initialCount to it.remainingCount })

        val before = dao.getAllPrizes()
        repository.forceAddBall(99)
        assertEquals(before, dao.getAllPrizes())
    }

    @Test
    fun resetAllRemainingCountsRefillsAndKeepsHistory() = runBlocking {
        val (dao, repository) = open()
        repository.checkAndPrepopulate()
        repository.drawBall()
        repository.drawBall()
        repository.resetAllRemainingCounts()
        assertTrue(dao.getAllPrizes().all { it.remainingCount == it.initialCount })
        assertEquals(2, repository.allHistoryFlow.first().size)
    }

    @Test
    fun flowsEmitAgainAfterWrites() = runBlocking {
        val (_, repository) = open()
        // Collects on Dispatchers.IO into an unbounded channel, takes the first emission, runs the
        // write and waits for the next emission. Each wait fails the test after 5 seconds instead
        // of hanging.
        suspend fun <T> Flow<T>.emissionsOf(write: suspend () -> Unit): Pair<T, T> {
            val seen = Channel<T>(Channel.UNLIMITED)
            val job = launch(Dispatchers.IO) { collect { seen.send(it) } }
            val first = withTimeout(5000) { seen.receive() }
            write()
            val second = withTimeout(5000) { seen.receive() }
            job.cancel()
            return first to second
        }
        val prizes = repository.allPrizesFlow.emissionsOf { repository.checkAndPrepopulate() }
        // The table is empty before seeding, so the first emission has 0 prizes and the next one
        // has 11.
        assertEquals(0 to 11, prizes.first.size to prizes.second.size)
        val history = repository.allHistoryFlow.emissionsOf { repository.drawBall() }
        assertEquals(0 to 1, history.first.size to history.second.size)
    }
}
