package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Database Entity for a recorded draw
@Entity(tableName = "draw_history")
data class DrawHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val prizeId: Int,
    val rankName: String,
    val rewardName: String,
    val ballColorHex: String,
    val drawTimestamp: Long = System.currentTimeMillis()
)
