package com.example.ui

import androidx.compose.ui.graphics.Color

// A small ball placed inside the wheel: its position, its velocity and its colour.
data class MiniBall(
    val x: Float,
    val y: Float,
    val vx: Float,
    val vy: Float,
    val color: Color
)
