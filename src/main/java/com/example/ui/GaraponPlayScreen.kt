/*
 * Shows the draw screen. The prize, drawn-ball and message flows of GaraponViewModel are collected
 * as Compose state. The wheel starts a draw and reports when the drawn ball's animation ends, and
 * two dialogs sit above it. The result dialog needs both a ball held in the ViewModel and the
 * local rolled-out flag, so it appears only after the animation; closing it clears both. The spin
 * message dialog does not depend on that flag and shows whenever the ViewModel holds a message.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.viewmodel.GaraponViewModel

/**
 * The wheel, the prize that came out once its ball has rolled into the tray, and the message shown
 * when no ball is left.
 */
@Composable
fun GaraponPlayScreen(viewModel: GaraponViewModel) {
    // Collection pauses while the screen is below the STARTED lifecycle state, and each new list
    // recomposes the wheel.
    val prizes by viewModel.prizes.collectAsStateWithLifecycle()
    val activeBall by viewModel.activelyDrawnBall.collectAsStateWithLifecycle()
    val spinMessage by viewModel.spinStateMessage.collectAsStateWithLifecycle()
    // The result waits for the ball to finish rolling out.
    var ballRolledOut by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "ハンドルを時計回りに1周まわしてください",
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
        // performDraw gets a callback that lowers the rolled-out flag. onAnimationFinished raises
        // the flag, and that is what lets the result dialog open.
        GaraponWheel(
            onBallDrawn = { viewModel.performDraw { ballRolledOut = false } },
            activeBall = activeBall,
            onAnimationFinished = { ballRolledOut = true },
            prizesList = prizes
        )
    }

    // The value is copied to a local val so the null check smart-casts it; a delegated property
    // cannot be smart-cast.
    val ball = activeBall
    if (ball != null && ballRolledOut) {
        // Dismissing frees the wheel for the next draw.
        val dismiss = {
            ballRolledOut = false
            viewModel.clearDrawnBall()
        }
        // Tapping outside the dialog or pressing back goes through the same dismiss as the button.
        AlertDialog(
            onDismissRequest = dismiss,
            title = {
                Text("おめでとうございます！")
            },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BallSwatch(ball.ballColorHex, 36)
                    Spacer(modifier = Modifier.width(14.dp))
                    Column {
                        Text(
                            ball.rankName,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.testTag("draw_result_rank")
                        )
                        Text(ball.rewardName, modifier = Modifier.testTag("draw_result_reward"))
                    }
                }
            },
            confirmButton = {
                Button(onClick = dismiss, modifier = Modifier.testTag("draw_result_dismiss")) {
                    Text("閉じる")
                }
            }
        )
    }

    // Both dismiss paths only ask the ViewModel to drop the message; the dialog goes away once the
    // flow emits null.
    spinMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissSpinMessage() },
            text = {
                Text(message, modifier = Modifier.testTag("spin_message"))
            },
            confirmButton = {
                Button(
                    onClick = { viewModel.dismissSpinMessage() },
                    modifier = Modifier.testTag("spin_message_dismiss")
                ) {
                    Text("閉じる")
                }
            }
        )
    }
}

/**
 * A ball of the prize's colour; a colour string that cannot be read shows white, as on the wheel.
 */
@Composable
fun BallSwatch(colorHex: String, sizeDp: Int) {
    // parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws IllegalArgumentException
    // otherwise, so an entry like "#12" shows a white ball instead of crashing the screen.
    val color = try {
        Color(android.graphics.Color.parseColor(colorHex))
    } catch (e: Exception) {
        Color.White
    }
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .background(color, CircleShape)
            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
    )
}
