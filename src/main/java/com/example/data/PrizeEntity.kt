package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Database Entity for Lottery Prizes
@Entity(tableName = "prizes")
data class PrizeEntity(
    @PrimaryKey val id: Int,
    val rankName: String,
    val rewardName: String,
    val ballColorHex: String,
    val initialCount: Int,
    val remainingCount: Int
)
