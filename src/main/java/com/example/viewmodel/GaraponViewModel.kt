/*
 * Holds the UI state of a ball-drawing prize machine. Prize and draw-history lists stream from a
 * database-backed repository. In-memory flows track whether a draw is running, which ball is on
 * display and any status message. A draw can start only when no draw is running and no ball is
 * shown, so the UI must call clearDrawnBall before the next draw. An admin password lives in
 * SharedPreferences and is mirrored in a StateFlow, and each edit action launches one repository
 * call in viewModelScope.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.DrawHistoryEntity
import com.example.data.GaraponRepository
import com.example.data.PrizeEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class GaraponViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs: SharedPreferences =
        application.getSharedPreferences("garapon_prefs", Context.MODE_PRIVATE)

    /**
     * The stored password is read once, at construction, and a missing key yields an empty string.
     */
    private val _adminPassword = MutableStateFlow(prefs.getString("admin_password", "") ?: "")
    val adminPassword: StateFlow<String> = _adminPassword.asStateFlow()

    fun updateAdminPassword(newPassword: String) {
        // apply() writes asynchronously, so the flow is updated without waiting for the disk
        // write.
        prefs.edit().putString("admin_password", newPassword).apply()
        _adminPassword.value = newPassword
    }



    private val db = AppDatabase.getDatabase(application)
    private val repository = GaraponRepository(db.garaponDao())

    /**
     * WhileSubscribed(5000) keeps collecting upstream for five seconds after the last subscriber
     * leaves, which spans a configuration change; until the first emission, subscribers see an
     * empty list.
     */
    val prizes: StateFlow<List<PrizeEntity>> = repository.allPrizesFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    val history: StateFlow<List<DrawHistoryEntity>> = repository.allHistoryFlow.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    // Current active state for showing rolling balls
    private val _isDrawing = MutableStateFlow(false)
    val isDrawing: StateFlow<Boolean> = _isDrawing.asStateFlow()

    private val _activelyDrawnBall = MutableStateFlow<PrizeEntity?>(null)
    val activelyDrawnBall: StateFlow<PrizeEntity?> = _activelyDrawnBall.asStateFlow()

    // State for displaying global bubble messages
    private val _spinStateMessage = MutableStateFlow<String?>(null)
    val spinStateMessage: StateFlow<String?> = _spinStateMessage.asStateFlow()

    /**
     * Prepopulation runs asynchronously, so prizes may first emit an empty list before the
     * defaults appear.
     */
    init {
        // Ensure database is populated with the default prizes
        viewModelScope.launch {
            repository.checkAndPrepopulate()
        }
    }



    // Interact with gachapon spinner; returns whether a draw was started (its ball comes later)
    fun performDraw(onDrawn: (PrizeEntity) -> Unit): Boolean {
        // Rejects overlapping draws: a tap during a draw, or while a ball is still displayed,
        // returns false and launches nothing.
        if (_activelyDrawnBall.value != null || _isDrawing.value) return false

        // The flag is set synchronously, before launching, so a second call made before the
        // coroutine starts is already rejected.
        _isDrawing.value = true
        viewModelScope.launch {
            try {
                val ball = repository.drawBall()
                if (ball != null) {
                    _activelyDrawnBall.value = ball
                    onDrawn(ball)
                } else {
                    // A null ball means nothing could be drawn, and the message stays until
                    // dismissSpinMessage clears it.
                    _spinStateMessage.value = "玉切れ！設定画面で玉を補充してください。"
                }
            } finally {
                // finally clears the flag even if drawBall throws; a drawn ball still blocks
                // further draws until clearDrawnBall.
                _isDrawing.value = false
            }
        }
        return true
    }

    fun clearDrawnBall() {
        // Clearing the ball is what lets performDraw start again.
        _activelyDrawnBall.value = null
        _isDrawing.value = false
    }

    fun dismissSpinMessage() {
        _spinStateMessage.value = null
    }

    // Customizing mode state
    private val _isCustomizing = MutableStateFlow(false)
    val isCustomizing: StateFlow<Boolean> = _isCustomizing.asStateFlow()



    fun updatePrize(prize: PrizeEntity) {
        viewModelScope.launch {
            repository.updatePrize(prize)
        }
    }

    fun resetRemainingCounts() {
        viewModelScope.launch {
            repository.resetAllRemainingCounts()
        }
    }

    fun clearAllHistory() {
        viewModelScope.launch {
            repository.clearHistory()
        }
    }

    fun fullResetToDefault() {
        viewModelScope.launch {
            repository.clearHistory()
            // Both counts are equal in every entry, so each prize starts full: 1+2+5+10+15+300
            // gives 333 balls, and ranks 6 to 10 hold none.
            val defaults = listOf(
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
            repository.updateAllPrizes(defaults)
        }
    }

    fun addManualBall(prizeId: Int) {
        viewModelScope.launch {
            repository.forceAddBall(prizeId)
        }
    }
}
