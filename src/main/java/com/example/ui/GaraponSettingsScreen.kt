/*
 * Lays out the organiser's list in one LazyColumn: the prizes with their counts, the refill and
 * reset buttons, the draw history and the admin password field. Everything shown comes from the
 * ViewModel's StateFlows, and every button only calls a ViewModel method, so the list redraws when
 * the database emits rather than from local changes. Local state covers only which prize is being
 * edited, the password being typed and the editor's text fields. PrizeEditor hands back a copy of
 * the prize with the same id, which updatePrize then stores.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.PrizeEntity
import com.example.viewmodel.GaraponViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 現状・排出・設定: the prizes with their remaining balls, the draws so far, and the organiser's
 * controls (edit, refill, reset, admin password).
 */
@Composable
fun GaraponSettingsScreen(viewModel: GaraponViewModel) {
    val prizes by viewModel.prizes.collectAsStateWithLifecycle()
    val history by viewModel.history.collectAsStateWithLifecycle()
    val adminPassword by viewModel.adminPassword.collectAsStateWithLifecycle()
    // Only one prize is edited at a time.
    var editingPrizeId by remember { mutableStateOf<Int?>(null) }
    // Seeded from the stored password when the screen is first composed; later emissions of
    // adminPassword do not overwrite what has been typed.
    var passwordInput by remember { mutableStateOf(adminPassword) }
    // Remembered so that one formatter serves every history row. It shows month/day and the time
    // to the second, in the device's default time zone.
    val timeFormat = remember { SimpleDateFormat("MM/dd HH:mm:ss", Locale.JAPAN) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("settings_list"),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // 現状: 賞ごとの残り玉数
        item { SectionTitle("現状（残り / 初期）") }
        // Keys carry a prefix because prize ids and history ids share one LazyColumn. Without it,
        // prize 3 and history entry 3 would have the same key, and duplicate keys make the list
        // throw.
        items(prizes, key = { "prize_${it.id}" }) { prize ->
            if (editingPrizeId == prize.id) {
                // The editor replaces the row in place. Choosing 編集 on another prize moves the
                // editor there, and the first editor's unsaved input is lost when it leaves
                // composition. Saving and cancelling both close the editor. A save goes through
                // the ViewModel, and the row shows the new values once the prizes flow emits them.
                PrizeEditor(
                    prize = prize,
                    onSave = {
                        viewModel.updatePrize(it)
                        editingPrizeId = null
                    },
                    onCancel = { editingPrizeId = null }
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .testTag("prize_row_${prize.id}"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BallSwatch(prize.ballColorHex, 20)
                    Spacer(modifier = Modifier.width(8.dp))
                    // weight(1f) gives the text column the space left after the ball and the two
                    // buttons, so long names wrap rather than push the buttons off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(prize.rankName, fontWeight = FontWeight.Bold)
                        Text(prize.rewardName, fontSize = 12.sp)
                        Text(
                            "${prize.remainingCount} / ${prize.initialCount}",
                            fontSize = 12.sp,
                            modifier = Modifier.testTag("prize_count_${prize.id}")
                        )
                    }
                    // Changes the count only through the ViewModel; the figure in the row updates
                    // after the database emits it.
                    TextButton(
                        onClick = { viewModel.addManualBall(prize.id) },
                        modifier = Modifier.testTag("add_ball_${prize.id}")
                    ) {
                        Text("+1")
                    }
                    TextButton(
                        onClick = { editingPrizeId = prize.id },
                        modifier = Modifier.testTag("edit_prize_${prize.id}")
                    ) {
                        Text("編集")
                    }
                }
            }
        }
        item {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // History is kept by both buttons except the full reset, which also clears it.
                OutlinedButton(
                    onClick = { viewModel.resetRemainingCounts() },
                    modifier = Modifier.testTag("reset_counts_button")
                ) {
                    Text("玉を補充")
                }
                OutlinedButton(
                    onClick = { viewModel.fullResetToDefault() },
                    modifier = Modifier.testTag("full_reset_button")
                ) {
                    Text("初期化")
                }
            }
        }

        // 排出: 抽選履歴（新しい順）
        item { SectionTitle("排出履歴（${history.size}件）") }
        // Rows keep the order the history flow gives them. The count in the section title comes
        // from the same list, so the two change together.
        items(history, key = { "history_${it.id}" }) { entry ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .testTag("history_row_${entry.id}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BallSwatch(entry.ballColorHex, 14)
                Spacer(modifier = Modifier.width(8.dp))
                Text("${entry.rankName} ${entry.rewardName}", modifier = Modifier.weight(1f))
                // Date reads drawTimestamp as epoch milliseconds.
                Text(timeFormat.format(Date(entry.drawTimestamp)), fontSize = 11.sp)
            }
        }
        item {
            OutlinedButton(
                onClick = { viewModel.clearAllHistory() },
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .testTag("clear_history_button")
            ) {
                Text("履歴を消去")
            }
        }

        // 設定: 管理者パスワード（空にするとロックなし）
        item { SectionTitle("管理者パスワード") }
        item {
            Column(modifier = Modifier.padding(horizontal = 12.dp)) {
                // Only whether a password is stored is shown, never the password itself; the field
                // below is masked by PasswordVisualTransformation.
                Text(
                    if (adminPassword.isEmpty()) "未設定（誰でも開けます）" else "設定済み",
                    fontSize = 12.sp
                )
                OutlinedTextField(
                    value = passwordInput,
                    onValueChange = { passwordInput = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("admin_password_input"),
                    placeholder = {
                        Text("新しいパスワード")
                    },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                // Saves exactly what was typed, including an empty field.
                Button(
                    onClick = { viewModel.updateAdminPassword(passwordInput) },
                    modifier = Modifier.testTag("admin_password_save")
                ) {
                    Text("保存")
                }
            }
        }
    }
}

/**
 * A section heading: bold text in the theme's primary colour with a divider under it.
 */
@Composable
private fun SectionTitle(title: String) {
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text(title, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        HorizontalDivider()
    }
}

/**
 * Edits one prize. Save stays off while a count is not a whole number, so nothing unreadable is
 * written.
 */
@Composable
private fun PrizeEditor(
    prize: PrizeEntity,
    onSave: (PrizeEntity) -> Unit,
    onCancel: () -> Unit
) {
    // These states belong to this editor instance. They start from the prize as it was when
    // editing began and are not refreshed if the prize changes in the database in the meantime.
    var rankName by remember { mutableStateOf(prize.rankName) }
    var rewardName by remember { mutableStateOf(prize.rewardName) }
    var ballColorHex by remember { mutableStateOf(prize.ballColorHex) }
    var initialCount by remember { mutableStateOf(prize.initialCount.toString()) }
    var remainingCount by remember { mutableStateOf(prize.remainingCount.toString()) }
    // The counts are parsed again on every recomposition. "12" gives 12, while "abc", "-1", "3.5"
    // and "99999999999" (past the Int range) all give null and mark their field as an error.
    val initial = initialCount.toIntOrNull()?.takeIf { it >= 0 }
    val remaining = remainingCount.toIntOrNull()?.takeIf { it >= 0 }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .testTag("prize_editor_${prize.id}")
    ) {
        EditorField("等級", rankName, "edit_rank") { rankName = it }
        EditorField("景品", rewardName, "edit_reward") { rewardName = it }
        EditorField("玉の色 (#RRGGBB)", ballColorHex, "edit_color") { ballColorHex = it }
        // The error flag follows the parse result, so the field takes the error colour as soon as
        // its text stops being a non-negative whole number.
        CountField("初期数", initialCount, "edit_initial", initial == null) { initialCount = it }
        CountField("残り", remainingCount, "edit_remaining", remaining == null) { remainingCount = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save is enabled only when both counts parse. The click checks again so that initial
            // and remaining smart-cast to Int.
            Button(
                onClick = {
                    if (initial != null && remaining != null) {
                        // copy keeps the prize's id, so the save updates the same row; the names
                        // and the colour are passed through as typed.
                        onSave(prize.copy(
                            rankName = rankName,
                            rewardName = rewardName,
                            ballColorHex = ballColorHex,
                            initialCount = initial,
                            remainingCount = remaining
                        ))
                    }
                },
                enabled = initial != null && remaining != null,
                modifier = Modifier.testTag("edit_save")
            ) {
                Text("保存")
            }
            OutlinedButton(onClick = onCancel) {
                Text("キャンセル")
            }
        }
    }
}

@Composable
private fun EditorField(
    label: String,
    value: String,
    tag: String,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    onValueChange: (String) -> Unit
) {
    // singleLine stops Enter from adding line breaks to names and counts.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        label = {
            Text(label)
        },
        isError = isError,
        keyboardOptions = keyboardOptions,
        singleLine = true
    )
}

@Composable
private fun CountField(label: String, value: String, tag: String, isError: Boolean, onValueChange: (String) -> Unit) {
    // This is the same field with the numeric keyboard. That keyboard does not stop pasted text,
    // which is why the count is still parsed and checked.
    EditorField(label, value, tag, isError, KeyboardOptions(keyboardType = KeyboardType.Number), onValueChange)
}
