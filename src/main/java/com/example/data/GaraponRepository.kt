/*
 * Stores garapon prizes and draw history through the DAO: it exposes live prize and history flows,
 * seeds or repairs the prize table, and draws one prize at a time weighted by stock. Every suspend
 * method runs its DAO calls on Dispatchers.IO. A draw reads all prizes, picks one, writes that
 * prize back with one fewer remaining, and then adds a history row. drawBall returns null when the
 * table is empty, so checkAndPrepopulate should run first.
 */
package com.example.data

import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class GaraponRepository(
    private val dao: GaraponDao
) {
    /**
     * Both flows are obtained once, when the repository is built, and are shared by every
     * collector of this instance.
     */
    val allPrizesFlow: Flow<List<PrizeEntity>> = dao.getAllPrizesFlow()
    val allHistoryFlow: Flow<List<DrawHistoryEntity>> = dao.getAllHistoryFlow()

    /**
     * Seeds the eleven defaults only when the table has no rows; otherwise it only repairs rank
     * names.
     */
    suspend fun checkAndPrepopulate(): Unit = withContext(Dispatchers.IO) {
        val currentList = dao.getAllPrizes()
        if (currentList.isEmpty()) {
            val defaultPrizes = listOf(
                PrizeEntity(1, "1等", "ハワイペア旅行", "#FFD700", 1, 1),
                PrizeEntity(2, "2等", "タブレットPC", "#E0E0E0", 2, 2),
                PrizeEntity(3, "3等", "ブランド高級和牛", "#CD7F32", 5, 5),
                PrizeEntity(4, "4等", "テーマパークペアパスポート", "#FF4081", 10, 10),
                PrizeEntity(5, "5等", "お米 5kg", "#4CAF50", 15, 15),
                PrizeEntity(6, "6等", "", "#2196F3", 0, 0),
                PrizeEntity(7, "7等", "", "#9C27B0", 0, 0),
                PrizeEntity(8, "8等", "", "#FFEB3B", 0, 0),
                PrizeEntity(9, "9等", "", "#00BCD4", 0, 0),
                PrizeEntity(10, "10等", "", "#795548", 0, 0),
                PrizeEntity(11, "残念賞", "ポケットティッシュ", "#FFFFFF", 300, 300)
            )
            dao.insertPrizes(defaultPrizes)
        } else {
            // Fill in the rank name of prizes 6 to 10 where it is empty
            var updatedAny = false
            val repairedList = currentList.map { entity ->
                if (entity.id in 6..10 && entity.rankName.isEmpty()) {
                    // map runs eagerly, so this flag is settled before the check below.
                    updatedAny = true
                    entity.copy(rankName = "${entity.id}等")
                } else {
                    entity
                }
            }
            if (updatedAny) {
                // The whole list is written back, unchanged rows included, and only if some rank
                // name changed; for example, id 7 with an empty rank name becomes "7等".
                dao.insertPrizes(repairedList)
            }
        }
    }

    suspend fun updatePrize(prize: PrizeEntity): Unit = withContext(Dispatchers.IO) {
        dao.updatePrize(prize)
    }

    /**
     * Saves the whole list through insertPrizes rather than updating row by row.
     */
    suspend fun updateAllPrizes(prizes: List<PrizeEntity>): Unit = withContext(Dispatchers.IO) {
        dao.insertPrizes(prizes)
    }

    suspend fun resetAllRemainingCounts(): Unit = withContext(Dispatchers.IO) {
        dao.resetAllRemainingCounts()
    }

    suspend fun clearHistory(): Unit = withContext(Dispatchers.IO) {
        dao.clearHistory()
    }

    suspend fun drawBall(): PrizeEntity? = withContext(Dispatchers.IO) {
        val prizes = dao.getAllPrizes()
        val availablePrizes = prizes.filter { it.remainingCount > 0 }
        
        if (availablePrizes.isEmpty()) return@withContext null
        
        // Each prize is weighted by its remaining count
        val totalRemaining = availablePrizes.sumOf { it.remainingCount }
        // Random.nextInt needs a positive bound.
        if (totalRemaining == 0) return@withContext null

        // Select a random number from 0 to totalRemaining - 1
        val rNum = Random.nextInt(totalRemaining)
        var cumulative = 0
        var selectedPrize: PrizeEntity? = null
        
        // With remaining counts 1, 2 and 5 (total 8), rNum 0 picks the first prize, 1–2 the
        // second, and 3–7 the third.
        for (prize in availablePrizes) {
            cumulative += prize.remainingCount
            if (rNum < cumulative) {
                selectedPrize = prize
                break
            }
        }

        // The last cumulative equals totalRemaining, so the loop above always selects a prize.
        val targetPrize = selectedPrize ?: return@withContext null

        // 1. Decrement remaining count
        val updated = targetPrize.copy(remainingCount = targetPrize.remainingCount - 1)
        dao.updatePrize(updated)

        // 2. Insert history record
        val history = DrawHistoryEntity(
            prizeId = targetPrize.id,
            rankName = targetPrize.rankName,
            rewardName = targetPrize.rewardName,
            ballColorHex = targetPrize.ballColorHex
        )
        dao.insertHistory(history)

        // The returned prize already has its remaining count reduced by one.
        return@withContext updated
    }

    /**
     * Unknown ids are ignored. initialCount rises only when remaining + 1 exceeds it: 5/5 becomes
     * 6/6, but 5 initial with 2 remaining becomes 5/3.
     */
    suspend fun forceAddBall(prizeId: Int): Unit = withContext(Dispatchers.IO) {
        val prizes = dao.getAllPrizes()
        val target = prizes.find { it.id == prizeId }
        if (target != null) {
            val updated = target.copy(
                initialCount = maxOf(target.initialCount, target.remainingCount + 1),
                remainingCount = target.remainingCount + 1
            )
            dao.updatePrize(updated)
        }
    }
}
