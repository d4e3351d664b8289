/*
 * Builds the app's top-level screen: a scaffold with a title bar and a bottom navigation bar that
 * switch between the play screen and the settings/status screen, both given the same view model.
 * Opening the settings tab is gated by the admin password collected from the view model. When that
 * password is non-empty and the session is not unlocked, a password dialog opens instead of
 * switching tabs. The tab choice, unlock flag and dialog input are held with remember, so they
 * last only as long as this composition. Returning to the play tab always clears the unlock flag,
 * so every later visit to settings asks for the password again.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.viewmodel.GaraponViewModel

/**
 * Opt-in is needed because CenterAlignedTopAppBar and its color defaults are marked experimental
 * in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GaraponApp(
    viewModel: GaraponViewModel,
    modifier: Modifier = Modifier
) {
    // Only 0 and 1 are ever assigned, and any value other than 0 renders the settings screen in
    // the content box below.
    var selectedTab by remember { mutableIntStateOf(0) } // 0: Play(ガラポン台), 1: Settings(現状・排出・設定)
    
    // 管理者パスワードと認証状態
    val adminPassword by viewModel.adminPassword.collectAsStateWithLifecycle()
    // Set only by a correct password in the dialog; once a password exists, this flag is the only
    // way the settings tab opens without the dialog.
    var isUnlocked by remember { mutableStateOf(false) }
    var showAuthDialog by remember { mutableStateOf(false) }
    var authPasswordInput by remember { mutableStateOf("") }
    // Cleared on every keystroke and whenever the dialog opens, so the error text reflects only
    // the last submitted value.
    var authError by remember { mutableStateOf(false) }
    // Tab to switch to after a correct password; every path in this file that opens the dialog
    // sets it to 1.
    var tempTargetTab by remember { mutableIntStateOf(0) } // 移動しようとしていたタブ

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold)
                },
                navigationIcon = {
                },
                actions = {
                    IconButton(onClick = {
                        val nextTab = if (selectedTab == 0) 1 else 0
                        if (nextTab == 1) {
                            // 設定・現状確認タブへ行こうとする場合
                            if (adminPassword.isNotEmpty() && !isUnlocked) {
                                // These four assignments match the bottom bar's settings item, so
                                // both entry points open the dialog from the same clean state with
                                // the previous input wiped.
                                showAuthDialog = true
                                authPasswordInput = ""
                                authError = false
                                tempTargetTab = 1
                            } else {
                                // Reached when no password is set (empty string) or the session is
                                // already unlocked.
                                selectedTab = 1
                            }
                        } else {
                            // ガラポンタブへ戻る場合は常にロックをかけて戻す
                            selectedTab = 0
                            // Leaving settings relocks the session, so the next toggle to settings
                            // with a password set shows the dialog again.
                            isUnlocked = false
                        }
                    }) {
                        // The icon shows where a tap leads: the settings icon while on play, and
                        // the play icon while on settings.
                        if (selectedTab == 0) {
                            Icon(Icons.Default.Settings, contentDescription = "設定を開く")
                        } else {
                            Icon(Icons.Default.PlayArrow, contentDescription = "ガラポンに戻る")
                        }
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.onBackground
                )
            )
        },
        bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.testTag("app_navigation_bar")
            ) {
                // ガラポンタブ（直接押しても戻るだけ）
                NavigationBarItem(
                    icon = {
                        Icon(Icons.Default.PlayArrow, contentDescription = null)
                    },
                    label = {
                        Text("ガラポン")
                    },
                    selected = selectedTab == 0,
                    onClick = { 
                        selectedTab = 0 
                        isUnlocked = false
                    },
                    modifier = Modifier.testTag("nav_tab_play")
                )
                
                // 設定・現状確認タブ
                NavigationBarItem(
                    icon = {
                        Icon(Icons.Default.Settings, contentDescription = null)
                    },
                    label = {
                        Text("現状・排出・設定")
                    },
                    selected = selectedTab == 1,
                    onClick = { 
                        if (adminPassword.isNotEmpty() && !isUnlocked) {
                            // For example, with adminPassword "1234" and isUnlocked false, a tap
                            // opens the dialog and leaves selectedTab unchanged until the password
                            // is accepted.
                            showAuthDialog = true
                            authPasswordInput = ""
                            authError = false
                            tempTargetTab = 1
                        } else {
                            // Unlike the top-bar toggle, tapping this item while already on
                            // settings simply keeps tab 1.
                            selectedTab = 1 
                        }
                    },
                    modifier = Modifier.testTag("nav_tab_settings")
                )
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // The play screen is shown for tab 0 and the settings screen for anything else; both
            // receive the same view model instance.
            if (selectedTab == 0) {
                GaraponPlayScreen(viewModel)
            } else {
                GaraponSettingsScreen(viewModel)
            }
        }
    }

    // 管理者パスワード入力ダイアログ
    if (showAuthDialog) {
        // Drawn after the Scaffold so it overlays the current tab. Tapping outside the dialog or
        // pressing back acts like Cancel: it closes the dialog and lands on the play tab. This
        // also happens if settings was already showing, which is possible when a password was set
        // after entering settings with none.
        AlertDialog(
            onDismissRequest = { 
                showAuthDialog = false 
                selectedTab = 0
            },
            title = {
                Text("管理者パスワード")
            },
            text = {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        "この設定・現状確認画面に入るにはパスワードが必要です。",
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    // Masked single-line input whose red state and supporting message follow
                    // authError.
                    OutlinedTextField(
                        value = authPasswordInput,
                        onValueChange = { 
                            authPasswordInput = it 
                            authError = false
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("admin_password_auth_input"),
                        placeholder = {
                            Text("パスワード")
                        },
                        visualTransformation = PasswordVisualTransformation(),
                        isError = authError,
                        supportingText = {
                            if (authError) {
                                Text(
                                    "パスワードが正しくありません",
                                    color = MaterialTheme.colorScheme.error
                                )
                            }
                        },
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (authPasswordInput == adminPassword) {
                            // The comparison is exact string equality. For example, "1234 "
                            // against "1234" fails, sets authError, and keeps the dialog open for
                            // another try.
                            isUnlocked = true
                            showAuthDialog = false
                            // The unlock flag is set together with the tab switch, so the settings
                            // item's gate lets later taps through until the play tab relocks the
                            // session.
                            selectedTab = tempTargetTab
                        } else {
                            // The typed text is left in place so it can be corrected, and the next
                            // edit clears the error.
                            authError = true
                        }
                    },
                    modifier = Modifier.testTag("admin_password_auth_submit")
                ) {
                    Text("開く")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { 
                        showAuthDialog = false 
                        selectedTab = 0
                    }
                ) {
                    // Cancel mirrors onDismissRequest: it closes the dialog and forces the play
                    // tab without touching isUnlocked.
                    Text("キャンセル")
                }
            }
        )
    }
}
