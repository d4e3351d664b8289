/*
 * Draws a rotating lottery drum on a Canvas that the user spins by dragging around its center.
 * After release it keeps turning under per-frame friction and reports a draw through onBallDrawn
 * once net clockwise rotation reaches 360 degrees. Shared state links three parts: the drag
 * handlers and the inertia loop both write angle, velocity and accumulatedRotation, and the draw
 * pass reads angle. When the caller supplies a non-null activeBall, one LaunchedEffect plays a
 * 1400 ms slide-and-bounce animation of the ball into the tray and then calls onAnimationFinished.
 * The draw pass writes wheelCenter each frame, and the drag handlers read it, so drag angles are
 * only meaningful after the first draw.
 */
package com.example.ui

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.PrizeEntity
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin
import kotlinx.coroutines.isActive

@Composable
fun GaraponWheel(
    modifier: Modifier = Modifier,
    onBallDrawn: (PrizeEntity) -> Unit,
    activeBall: PrizeEntity?,
    onAnimationFinished: () -> Unit = {},
    prizesList: List<PrizeEntity> = emptyList(),
    triggerMessage: () -> Unit = {}
) {
    // Captured once per composition and used for the haptic calls made from both the drag handlers
    // and the inertia loop.
    val view = LocalView.current

    // 回転角度（度）
    var angle by remember { mutableStateOf(0f) }
    // Positive means clockwise on screen, because Compose's rotate turns positive degrees
    // clockwise with y pointing down. onDrag sets it, and the frame loop decays it and turns it
    // into angle.
    var velocity by remember { mutableStateOf(0f) }      // 角速度 (度/秒)
    // Also a key of the inertia LaunchedEffect: setting it to true cancels the frame loop, and
    // clearing it on release restarts the loop with whatever velocity the last onDrag left.
    var isDragging by remember { mutableStateOf(false) }
    // Pointer direction from wheelCenter in degrees, in the range (-180, 180] as returned by
    // atan2; each onDrag measures its delta from this value.
    var dragLastAngle by remember { mutableStateOf(0f) }
    
    // 360度に達すると抽選を発動する累積回転量
    var accumulatedRotation by remember { mutableStateOf(0f) }
    
    // 抽選機の回転中心座標（描画時に更新）
    var wheelCenter by remember { mutableStateOf(Offset.Zero) }

    // マイクロ振動処理のためのラッチ（15度ごとにフィードバック）
    var lastHapticAngle by remember { mutableStateOf(0f) }

    // 円周上に配置したミニボール
    val miniBalls = remember {
        mutableStateListOf<MiniBall>().apply {
            val colors = listOf(
                Color(0xFFFFD700), Color(0xFFC0C0C0), Color(0xFFCD7F32),
                Color(0xFFFF4081), Color(0xFF4CAF50), Color(0xFF2196F3),
                Color(0xFF9C27B0), Color(0xFFEEEEEE), Color(0xFFEEEEEE)
            )
            for (i in 0..17) {
                // 20度間隔で配置
                val startAngle = i * (PI / 9)
                val dist = 25f + (i % 3) * 12f
                val startX = (dist * cos(startAngle)).toFloat()
                val startY = (10f + dist * sin(startAngle)).toFloat()
                add(MiniBall(startX, startY, 0f, 0f, colors[i % colors.size]))
            }
        }
    }

    // ガラポンの玉が落下・転がる物理アニメーションの進捗（0.0～1.0）
    val ballAnimProgress = remember { Animatable(0f) }
    
    // 玉の転がり中のロック状態
    var isBallRolling by remember { mutableStateOf(false) }

    // 抽選結果（玉）が飛び出してきた時の「2-Phase物理アニメーション（初速転がり＋重力バウンド）」
    LaunchedEffect(activeBall) {
        // Keyed on activeBall, so a change to a different ball cancels a running animation; the
        // finally block then clears isBallRolling before the new run starts from 0.
        if (activeBall != null) {
            // 回転と進行状態をクリア
            velocity = 0f
            // Zeroed so that partial rotation made before this ball appeared does not count toward
            // the next draw.
            accumulatedRotation = 0f
            
            // Skips starting a second animation while the rolling flag is still set.
            if (!isBallRolling) {
                try {
                    // While true, the ball is drawn in section 4, drag start and onDrag are
                    // ignored, and the inertia loop stops adding rotation.
                    isBallRolling = true
                    // 1.4秒（1400ms）のアニメーションで進捗を0からスタート
                    ballAnimProgress.snapTo(0f)
                    // animateTo suspends for the whole tween, and cancellation throws out of it
                    // into finally, so onAnimationFinished runs only after a complete, uncancelled
                    // animation.
                    ballAnimProgress.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(1400, easing = LinearOutSlowInEasing)
                    )
                    // アニメーション終了後にコールバック
                    onAnimationFinished()
                } finally {
                    // Cleared on both completion and cancellation; if it stayed true, every drag
                    // would stay locked out.
                    isBallRolling = false
                }
            }
        } else {
            // 抽選が未発生 or リセットされた時、アニメーションはスナップで完全OFF
            velocity = 0f
            accumulatedRotation = 0f
            isBallRolling = false
            // Progress returns to 0 so the next ball starts at the top of the chute rather than in
            // the tray.
            ballAnimProgress.snapTo(0f)
        }
    }

    // 慣性回転の更新ループ（ドラッグ中は停止）
    LaunchedEffect(isDragging, activeBall) {
        // Nothing runs while dragging, because onDrag drives angle directly; the key change on
        // release starts a fresh loop.
        if (!isDragging) {
            // Elapsed time comes from System.nanoTime, and the frame-time argument of
            // withFrameMillis is ignored.
            var lastNanos = System.nanoTime()
            while (isActive) {
                withFrameMillis { _ ->
                    val currentNanos = System.nanoTime()
                    // Seconds since the previous frame, clamped to 5 to 50 ms. After a 200 ms
                    // stall dt is 0.05, so at the 1500 deg/s cap one frame moves the drum at most
                    // 75 degrees.
                    val dt = ((currentNanos - lastNanos) / 1_000_000_000f).coerceIn(0.005f, 0.05f)
                    lastNanos = currentNanos

                    // 玉が出ている間は回転を止める
                    if (activeBall != null) {
                        velocity = 0f
                        accumulatedRotation = 0f
                        // Ends only this frame's callback; the while loop keeps polling.
                        // activeBall here is the value captured when the effect started, and the
                        // effect restarts whenever it changes.
                        return@withFrameMillis
                    }

                    // Below 0.05 deg/s the speed is snapped to zero so the drum stops instead of
                    // creeping forever. Negative (counter-clockwise) motion only winds
                    // accumulatedRotation back toward zero.
                    if (abs(velocity) > 0.05f) {
                        // 物理減速（フリクション摩擦抵抗による自然な減速）
                        velocity *= 0.985f
                        
                        // 過剰な加速を防ぎゆったりと回転
                        if (abs(velocity) > 1500f) {
                            // The cap is applied after friction. A drag that left 2400 deg/s
                            // becomes 2364 after friction, then 1500 here.
                            velocity = (velocity.sign) * 1500f
                        }
                        
                        val deltaAngle = velocity * dt
                        // Kotlin's % keeps the sign of the dividend, so angle stays within (-360,
                        // 360) and can be negative after counter-clockwise turns.
                        angle = (angle + deltaAngle) % 360f

                        // 時計回りの慣性回転ショック判定ロジック
                        if (velocity > 0f) {
                            if (!isBallRolling) {
                                // At 900 deg/s and dt 0.016 s each frame adds 14.4 degrees, so
                                // about 25 frames complete a turn (ignoring friction).
                                accumulatedRotation += deltaAngle
                                // 360度ショックで抽選完了
                                if (accumulatedRotation >= 360f) {
                                    accumulatedRotation = 0f
                                    // Zeroing velocity stops the inertia at the moment of the
                                    // draw. The caller is expected to respond with a non-null
                                    // activeBall, which starts the ball animation.
                                    velocity = 0f // 抽選機の物理ショックで停止
                                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                    // Every draw passes the same literal PrizeEntity, so this
                                    // composable does not decide which prize was drawn.
                                    onBallDrawn(PrizeEntity(0, "", "", "", 0, 0))
                                }
                            } else {
                                // While a ball is rolling, clockwise motion still turns the drum
                                // but progress toward a draw is discarded.
                                accumulatedRotation = 0f
                            }
                        } else {
                            // 逆回転はラッチを巻き戻す
                            accumulatedRotation = (accumulatedRotation + deltaAngle).coerceAtLeast(0f)
                        }
                    } else {
                        // Also reached when velocity is already zero, so an idle drum keeps
                        // polling each frame at no motion.
                        velocity = 0f
                    }
                }
            }
        }
    }

    // The height is fixed at 350 dp and the Canvas fills it, so every dp offset in the draw block
    // is laid out within that height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(350.dp)
            .testTag("garapon_wheel_container"),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(activeBall) {
                    // Keyed on activeBall, so the detector restarts with lambdas that see the
                    // current ball. isBallRolling and wheelCenter are state objects, read when
                    // each event arrives.
                    detectDragGestures(
                        onDragStart = { offset ->
                            // 抽選移行（玉が出現中・演出中）はドラッグロック
                            if (activeBall == null && !isBallRolling) {
                                // Flipping this cancels the inertia loop through its effect key.
                                isDragging = true
                                // Drops any leftover spin so that grabbing the drum stops it
                                // immediately.
                                velocity = 0f
                                // 中心座標への角度を動的に算出
                                val dx = offset.x - wheelCenter.x
                                val dy = offset.y - wheelCenter.y
                                // atan2 gives radians in (-π, π]. Because screen y grows downward,
                                // this angle grows clockwise, matching the direction of rotate.
                                dragLastAngle = atan2(dy, dx) * (180f / PI.toFloat())
                            }
                        },
                        onDragEnd = {
                            isDragging = false
                            // 旋回が360度の回転に達していたら即座に抽選を発動
                            if (activeBall == null && !isBallRolling && accumulatedRotation >= 360f) {
                                // The same trigger as in onDrag, checked when the finger lifts.
                                // isDragging is cleared first, which lets the inertia loop resume
                                // with the last drag velocity.
                                accumulatedRotation = 0f
                                velocity = 0f
                                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                onBallDrawn(PrizeEntity(0, "", "", "", 0, 0))
                            }
                        },
                        onDragCancel = { 
                            isDragging = false 
                            if (activeBall == null && !isBallRolling && accumulatedRotation >= 360f) {
                                // A cancelled gesture ends the drag and applies the same
                                // 360-degree check as a normal release.
                                accumulatedRotation = 0f
                                velocity = 0f
                                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                onBallDrawn(PrizeEntity(0, "", "", "", 0, 0))
                            }
                        },
                        onDrag = { change, _ ->
                            // ドラッグ操作を時計回りに完全整合
                            if (activeBall == null && !isBallRolling) {
                                // The position is in the Canvas's local coordinates, the same
                                // space as wheelCenter.
                                val pos = change.position
                                val dx = pos.x - wheelCenter.x
                                val dy = pos.y - wheelCenter.y
                                
                                val currentAngle = atan2(dy, dx) * (180f / PI.toFloat())
                                // The raw change since the previous event can be off by a full
                                // turn when the pointer crosses the ±180 seam on the left of
                                // center.
                                var delta = currentAngle - dragLastAngle

                                // 角度の周回異常処理
                                if (delta > 180f) delta -= 360f
                                // Unwrapping into [-180, 180]: moving from 170 to -170 gives a raw
                                // -340, corrected to +20, which counts as a small clockwise step.
                                if (delta < -180f) delta += 360f

                                // The drum follows the finger directly; inertia only takes over
                                // after release.
                                angle = (angle + delta) % 360f
                                // Each drag event is treated as one frame at 60 fps. A 5-degree
                                // step becomes 300 deg/s, carried into inertia on release.
                                velocity = delta * 60f  // サンプリングを 60fps 基準の速度へ変換

                                // Stored so the next event's delta is relative to this one.
                                dragLastAngle = currentAngle

                                // 15度刻みのフィードバック（クチカチ感）
                                if (abs(angle - lastHapticAngle) >= 15f) {
                                    // Ticks whenever the drum has moved at least 15 degrees, in
                                    // either direction, from the angle at the last tick.
                                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                    lastHapticAngle = angle
                                }

                                // 時計回りの蓄積抽選ロジック
                                if (delta > 0f) {
                                    if (!isBallRolling) {
                                        // Only clockwise steps add to the total. Twenty-four
                                        // 15-degree steps reach 360 and fire a draw mid-drag.
                                        accumulatedRotation += delta
                                        if (accumulatedRotation >= 360f) {
                                            accumulatedRotation = 0f
                                            // With velocity zeroed, releasing the finger after a
                                            // draw leaves no spin for the inertia loop.
                                            velocity = 0f // 勢い余って飛び出して停止
                                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                            onBallDrawn(PrizeEntity(0, "", "", "", 0, 0))
                                        }
                                    } else {
                                        accumulatedRotation = 0f
                                    }
                                } else {
                                    // Counter-clockwise steps wind the total back but never below
                                    // zero. From 100, a -30 step leaves 70, and a -150 step leaves
                                    // 0.
                                    accumulatedRotation = (accumulatedRotation + delta).coerceAtLeast(0f)
                                }
                            }
                        }
                    )
                }
        ) {
            val w = size.width
            val h = size.height

            // 抽選機中心座標を固定し、機体全体を垂直方向に配置。
            val cx = w / 2f
            // The pivot sits 15 dp above the vertical middle of the Canvas, converted to pixels
            // for the current density.
            val cy = h / 2f - 15.dp.toPx()
            
            // ドラッグ判定用に中心座標を同期
            wheelCenter = Offset(cx, cy)

            // 抽選機の半径
            val rOuter = 100.dp.toPx()
            // The drum is an octagon of radius rOuter around a disc of radius rInner.
            val rInner = 65.dp.toPx()

            // -------------------------------------------------------------
            // 0. 機体ベース（底面台座）とベース内範囲
            // -------------------------------------------------------------
            // ベースの影
            drawRoundRect(
                color = Color.Black.copy(alpha = 0.25f),
                topLeft = Offset(cx - 152.dp.toPx(), cy + 118.dp.toPx()),
                size = Size(304.dp.toPx(), 26.dp.toPx()),
                cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
            )
            // ベース台座本体
            drawRoundRect(
                color = Color(0xFF422815),
                topLeft = Offset(cx - 147.dp.toPx(), cy + 113.dp.toPx()),
                size = Size(294.dp.toPx(), 22.dp.toPx()),
                cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
            )
            // ベースのハイライト
            drawRoundRect(
                color = Color(0xFF6E472A),
                topLeft = Offset(cx - 145.dp.toPx(), cy + 115.dp.toPx()),
                size = Size(290.dp.toPx(), 18.dp.toPx()),
                cornerRadius = CornerRadius(5.dp.toPx(), 5.dp.toPx())
            )
            // 粋なリベットネジ
            drawCircle(Color(0xFFC5A059), 6.dp.toPx(), Offset(cx - 110.dp.toPx(), cy + 124.dp.toPx()))
            // The two rivets sit symmetrically 110 dp either side of center, at the vertical
            // middle of the base plate.
            drawCircle(Color(0xFFC5A059), 6.dp.toPx(), Offset(cx + 110.dp.toPx(), cy + 124.dp.toPx()))

            // -------------------------------------------------------------
            // 1. 機体支持フレーム（サイドスタンド）
            // -------------------------------------------------------------
            val standPathBack = Path().apply {
                // 左支柱背面
                moveTo(cx - 96.dp.toPx(), cy + 115.dp.toPx())
                lineTo(cx - 24.dp.toPx(), cy - 2.dp.toPx())
                lineTo(cx - 14.dp.toPx(), cy - 2.dp.toPx())
                lineTo(cx - 82.dp.toPx(), cy + 115.dp.toPx())
                close()
                // 右支柱背面
                moveTo(cx + 96.dp.toPx(), cy + 115.dp.toPx())
                lineTo(cx + 24.dp.toPx(), cy - 2.dp.toPx())
                lineTo(cx + 14.dp.toPx(), cy - 2.dp.toPx())
                lineTo(cx + 82.dp.toPx(), cy + 115.dp.toPx())
                close()
            }
            // The back struts are drawn first and offset from the front ones, so the front struts
            // overlap them and show them as a thin edge.
            drawPath(path = standPathBack, color = Color(0xFF381F0E))

            val standPathFront = Path().apply {
                // 左支柱前面
                moveTo(cx - 100.dp.toPx(), cy + 115.dp.toPx())
                lineTo(cx - 20.dp.toPx(), cy)
                lineTo(cx - 6.dp.toPx(), cy)
                lineTo(cx - 86.dp.toPx(), cy + 115.dp.toPx())
                close()
                // 右支柱前面
                moveTo(cx + 100.dp.toPx(), cy + 115.dp.toPx())
                lineTo(cx + 20.dp.toPx(), cy)
                lineTo(cx + 6.dp.toPx(), cy)
                lineTo(cx + 86.dp.toPx(), cy + 115.dp.toPx())
                close()
            }
            // The same path is filled here and then outlined by the next call.
            drawPath(path = standPathFront, color = Color(0xFF865935))
            drawPath(
                path = standPathFront,
                color = Color(0xFF4E301B),
                style = Stroke(1.8.dp.toPx())
            )

            // フレーム接続ネジ
            drawCircle(Color(0xFF333333), 18.dp.toPx(), Offset(cx, cy))
            drawCircle(Color(0xFF777777), 10.dp.toPx(), Offset(cx, cy))

            // -------------------------------------------------------------
            // 2. 抽選玉受け
            // -------------------------------------------------------------
            val drawerCenter = Offset(cx + 112.dp.toPx(), cy + 96.dp.toPx())
            // The tray sits 112 dp right of and 96 dp below the drum center. Both the chute and
            // the ball animation are placed relative to it.
            val drawerR = 26.dp.toPx()
            
            // 取り出し用の受け皿
            drawCircle(
                color = Color.Black.copy(alpha = 0.22f),
                radius = drawerR + 3.dp.toPx(),
                center = drawerCenter + Offset(2f, 4f)
            )
            drawCircle(Color(0xFF8B6B18), drawerR, drawerCenter)
            drawCircle(Color(0xFFC7A53C), drawerR - 2.dp.toPx(), drawerCenter)
            drawCircle(Color(0xFF3A2D03), drawerR - 5.dp.toPx(), drawerCenter)

            // 排出シュートプレート
            val chutePath = Path().apply {
                // The chute is a trapezoid: a 16 dp top edge just below the hub, and a 28 dp
                // bottom edge 12 dp above the tray center.
                moveTo(cx, cy + 15.dp.toPx())
                lineTo(drawerCenter.x - 14.dp.toPx(), drawerCenter.y - 12.dp.toPx())
                lineTo(drawerCenter.x + 14.dp.toPx(), drawerCenter.y - 12.dp.toPx())
                lineTo(cx + 16.dp.toPx(), cy + 15.dp.toPx())
                close()
            }
            drawPath(chutePath, Color(0xFF754522))
            drawPath(chutePath, Color(0xFF4A2A13), style = Stroke(1.2.dp.toPx()))

            // -------------------------------------------------------------
            // 3. 回転する抽選機本体（角度：時計回り）
            // -------------------------------------------------------------
            rotate(degrees = angle, pivot = wheelCenter) {
                // エッジフェンス（金属の針金のような枠の縁）
                val fencePath = Path()
                // Eight vertices at 45-degree steps, 3 dp outside rOuter; close() joins vertex 7
                // back to vertex 0.
                for (i in 0..7) {
                    val rad = i * (PI / 4.0)
                    val fx = (cx + (rOuter + 3.dp.toPx()) * cos(rad)).toFloat()
                    val fy = (cy + (rOuter + 3.dp.toPx()) * sin(rad)).toFloat()
                    if (i == 0) {
                        fencePath.moveTo(fx, fy)
                    } else {
                        fencePath.lineTo(fx, fy)
                    }
                }
                fencePath.close()
                // Drawn before the outer octagon, which covers all of it except a 3 dp band at the
                // edge.
                drawPath(fencePath, Color(0xFF4A2D16))

                // 球体の念入りな外枠（透明アクリル壁の厚み）
                val outerPath = Path()
                for (i in 0..7) {
                    val rad = i * (PI / 4.0)
                    val wX = (cx + rOuter * cos(rad)).toFloat()
                    val wY = (cy + rOuter * sin(rad)).toFloat()
                    if (i == 0) {
                        outerPath.moveTo(wX, wY)
                    } else {
                        outerPath.lineTo(wX, wY)
                    }
                }
                outerPath.close()
                drawPath(outerPath, Color(0xFFC18D5D))

                // ケース内の格子状の補強材
                for (i in 0..7) {
                    // Each pass joins vertex i to vertex i+1; at i = 7, r2 is 2π, which lands back
                    // on vertex 0.
                    val r1 = i * (PI / 4.0)
                    val r2 = (i + 1) * (PI / 4.0)
                    drawLine(
                        color = Color(0xFF7A4B1F),
                        start = Offset((cx + rOuter * cos(r1)).toFloat(), (cy + rOuter * sin(r1)).toFloat()),
                        end = Offset((cx + rOuter * cos(r2)).toFloat(), (cy + rOuter * sin(r2)).toFloat()),
                        strokeWidth = 3.dp.toPx()
                    )
                }
                // Each diameter joins vertex i to vertex i+4 through the center, so these four
                // passes reach all eight vertices.
                for (i in 0..3) {
                    val r1 = i * (PI / 4.0)
                    val r2 = r1 + PI
                    drawLine(
                        color = Color(0xFF5B3411),
                        start = Offset((cx + rOuter * cos(r1)).toFloat(), (cy + rOuter * sin(r1)).toFloat()),
                        end = Offset((cx + rOuter * cos(r2)).toFloat(), (cy + rOuter * sin(r2)).toFloat()),
                        strokeWidth = 1.5.dp.toPx()
                    )
                }

                // 抽選機内部の背景
                drawCircle(Color(0xFF6B4D1B), rInner + 4.dp.toPx(), wheelCenter)
                // The three stacked discs at 4 dp steps leave visible rings between rInner + 4 dp
                // and rInner - 4 dp.
                drawCircle(Color(0xFFBC9A5C), rInner, wheelCenter)
                drawCircle(Color(0xFF8C5D33), rInner - 4.dp.toPx(), wheelCenter)

                // 撹拌室の仕切り枠
                drawCircle(
                    color = Color(0xFF543418),
                    radius = rInner - 8.dp.toPx(),
                    center = wheelCenter,
                    style = Stroke(3.dp.toPx())
                )

                // 内設の回転シャフト / キャンディーマシンの中心ネジ部
                drawCircle(Color(0xFFE5C065), 28.dp.toPx(), wheelCenter)
                drawCircle(Color(0xFFB58F2E), 28.dp.toPx(), wheelCenter, style = Stroke(2.dp.toPx()))
                // The hub is drawn inside the rotate block, so it turns with the drum even though
                // it is centered on the pivot.
                drawCircle(Color(0xFF513D0E), 12.dp.toPx(), wheelCenter)

                // 外縁に8つ配置したパドル
                for (pIdx in 0..7) {
                    // Eight studs at the same 45-degree steps as the vertices, 8 dp inside the
                    // rim, so each sits just inside a corner.
                    val theta = pIdx * (PI / 4.0)
                    val scX = (cx + (rOuter - 8.dp.toPx()) * cos(theta)).toFloat()
                    val scY = (cy + (rOuter - 8.dp.toPx()) * sin(theta)).toFloat()
                    drawCircle(Color(0xFFFFF0B8), 4.5.dp.toPx(), Offset(scX, scY))
                    drawCircle(Color(0xFF7A5817), 4.5.dp.toPx(), Offset(scX, scY), style = Stroke(1f))
                }

                // -------------------------------------------------------------
                // ハンドル
                // -------------------------------------------------------------
                val handleAngle = PI / 3.0
                // handleAngle is measured from +x toward +y, which is down on screen, so at
                // angle 0 the handle points 60° below the right-hand horizontal. The rod runs from
                // 20 dp inside the rim to 34 dp outside it.
                val mX1 = (cx + (rOuter - 20.dp.toPx()) * cos(handleAngle)).toFloat()
                val mY1 = (cy + (rOuter - 20.dp.toPx()) * sin(handleAngle)).toFloat()
                val mX2 = (cx + (rOuter + 34.dp.toPx()) * cos(handleAngle)).toFloat()
                val mY2 = (cy + (rOuter + 34.dp.toPx()) * sin(handleAngle)).toFloat()

                // 影
                drawLine(
                    color = Color.Black.copy(alpha = 0.3f),
                    start = Offset(mX1 + 5f, mY1 + 5f),
                    end = Offset(mX2 + 5f, mY2 + 5f),
                    strokeWidth = 6.dp.toPx(),
                    cap = StrokeCap.Round
                )
                // ロッド
                drawLine(
                    color = Color(0xFFDDDDDD),
                    start = Offset(mX1, mY1),
                    end = Offset(mX2, mY2),
                    strokeWidth = 5.dp.toPx(),
                    cap = StrokeCap.Round
                )
                // 金属的ハイライト
                drawLine(
                    color = Color(0xFFF7C244),
                    start = Offset(mX1, mY1),
                    end = Offset(mX1 + (mX2 - mX1) * 0.3f, mY1 + (mY2 - mY1) * 0.3f),
                    strokeWidth = 6.dp.toPx()
                )
                // ノブ
                drawCircle(Color(0xFF3F0A0B), 13.dp.toPx(), Offset(mX2, mY2))
                // The knob is centered on the outer end of the rod, 34 dp beyond the rim, with a
                // slightly larger dark disc behind it.
                drawCircle(Color(0xFFB32629), 12.dp.toPx(), Offset(mX2, mY2))
                drawCircle(Color.White.copy(alpha = 0.6f), 3.dp.toPx(), Offset(mX2 - 4.dp.toPx(), mY2 - 4.dp.toPx()))

                // 逆サイドのそろばんのビードパドル
                val ptAngle = handleAngle + PI
                // Placed at handleAngle + π, directly opposite the handle.
                val pX = (cx + (rOuter - 15.dp.toPx()) * cos(ptAngle)).toFloat()
                val pY = (cy + (rOuter - 15.dp.toPx()) * sin(ptAngle)).toFloat()
                drawCircle(Color(0xFF7C5611), 13.dp.toPx(), Offset(pX, pY))
                drawCircle(Color(0xFFD3A237), 11.dp.toPx(), Offset(pX, pY))
                drawCircle(Color(0xFF2B1D04), 5.dp.toPx(), Offset(pX, pY))
            }

            // -------------------------------------------------------------
            // 4. 排出された玉（シュートを転がり、受け皿でバウンド）
            // -------------------------------------------------------------
            if (activeBall != null && isBallRolling) {
                // The ball is drawn only while the animation runs. Once finally clears
                // isBallRolling, the ball disappears even though activeBall is still set.
                val progress = ballAnimProgress.value
                // The first half of progress is the slide and the second half is the bounce.
                // Because the easing decelerates, the slide takes less than half of the 1400 ms.
                val rollCutoff = 0.5f
                val bX: Float
                val bY: Float
                if (progress <= rollCutoff) {
                    // 前半：中心から受け皿までシュートを滑り降りる
                    val slideProg = progress / rollCutoff
                    // A linear path from the hub toward the tray: at progress 0.25, slideProg is
                    // 0.5 and the ball is halfway there horizontally.
                    bX = cx + (drawerCenter.x - cx) * slideProg
                    val startY = cy + 12.dp.toPx()
                    val endY = drawerCenter.y - 12.dp.toPx()
                    // The ball starts 12 dp below the hub and ends 12 dp above the tray center,
                    // which matches the chute's top and bottom edges.
                    bY = startY + (endY - startY) * slideProg
                } else {
                    // 後半：受け皿の上で減衰しながらバウンド
                    val bounceProg = (progress - rollCutoff) / (1f - rollCutoff)
                    bX = drawerCenter.x
                    val gravityFreq = 10.995575f
                    val bounceDampen = exp(-4.2f * bounceProg)
                    // |sin| produces repeated arcs that touch down at each zero. Both (1-b) and
                    // exp(-4.2b) shrink the arcs, and at b = 1 the height is 0. At b = 0.1 the
                    // height is about 0.891 × 0.9 × 0.657 × 45 dp ≈ 23.7 dp.
                    val heightOffset = abs(sin(bounceProg * gravityFreq)) * 45.dp.toPx() * (1f - bounceProg) * bounceDampen
                    // Only the ball rises. The shadow drawn below is pinned at tray level and
                    // moves only horizontally, so it separates from the ball during each bounce.
                    bY = drawerCenter.y - heightOffset
                }

                val bColor = try {
                    // parseColor throws IllegalArgumentException for strings it cannot parse; the
                    // catch falls back to white.
                    Color(android.graphics.Color.parseColor(activeBall.ballColorHex))
                } catch (e: Exception) {
                    Color.White
                }

                // 玉の影
                drawCircle(
                    color = Color.Black.copy(alpha = 0.35f),
                    radius = 12.dp.toPx(),
                    center = Offset(bX + 1.dp.toPx(), drawerCenter.y + 4.dp.toPx())
                )
                // 玉本体
                drawCircle(bColor, 11.dp.toPx(), Offset(bX, bY))
                // 縁取り（白い玉は灰色で目立たせる）
                val outlineColor = if (bColor != Color.White && activeBall.id != 8) {
                    // The outline is grey when the parsed color is white or the id equals 8, and
                    // dark translucent otherwise.
                    Color.Black.copy(alpha = 0.3f)
                } else {
                    Color.Gray.copy(alpha = 0.7f)
                }
                // The stroke has the same radius as the fill, so it traces the ball's edge without
                // changing its size.
                drawCircle(
                    color = outlineColor,
                    radius = 11.dp.toPx(),
                    center = Offset(bX, bY),
                    style = Stroke(1.dp.toPx())
                )
                // ハイライト
                drawCircle(
                    color = Color.White.copy(alpha = 0.55f),
                    radius = 3.5.dp.toPx(),
                    center = Offset(bX - 3.dp.toPx(), bY - 3.dp.toPx())
                )
            }
        }
    }
}
