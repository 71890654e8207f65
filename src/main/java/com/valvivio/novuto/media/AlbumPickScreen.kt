/*
 * Builds the album picker from Compose state. A remembered permission flag is seeded from
 * checkSelfPermission, and the launcher's DrawerStateHandler writes the request's result into it.
 * A one-time effect runs MediaPermissionRequest with that launcher and flag, and an effect keyed
 * on the flag hands the item list, the flag, the loading state and the context to
 * RefreshAlbumCoroutine. AlbumGridContent gets the items, the selection list and maxCount, while
 * the top bar only reads the selection to label and enable its confirm button.
 */
package com.valvivio.novuto.media

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.imagepicker.AlbumGridContent
import app.imagepicker.AlbumItem
import app.imagepicker.MediaPermissionRequest
import app.imagepicker.RefreshAlbumCoroutine
import app.route.DrawerStateHandler
import kotlinx.coroutines.CoroutineScope

/** Columns of the album grid. */
private const val ALBUM_COLUMNS = 4

/**
 * The album picker: asks for read access to images, shows the newest images in a grid and lets the
 * user select up to [maxCount]. [confirmText] labels the button that hands the selected URIs, in
 * selection order, to [onConfirm]; [onBack] leaves without a choice.
 */
@Composable
fun AlbumPickScreen(
    maxCount: Int,
    confirmText: String,
    onBack: () -> Unit,
    onConfirm: (List<Uri>) -> Unit,
) {
    val context = LocalContext.current
    // Android 13 (API 33) split image reading into READ_MEDIA_IMAGES; older releases only know
    // READ_EXTERNAL_STORAGE, so the check and the request both use the one chosen here.
    val readPermission = if (Build.VERSION.SDK_INT >= 33) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    // remember keeps the first check across recompositions, so after that the flag changes only
    // when the launcher's handler writes it.
    val permissionGranted = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, readPermission) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Only RefreshAlbumCoroutine is given this state to write; below it decides between the
    // spinner and the empty-album text.
    val loading = remember { mutableStateOf(false) }
    val items = remember { mutableStateListOf<AlbumItem>() }
    // A list rather than a set, so the URIs stay in tap order; the confirm button hands a copy
    // made by toList, not the live state list.
    val selectedUris = remember { mutableStateListOf<Uri>() }
    // Granted when any requested permission was allowed (DrawerStateHandler kind 0).
    @Suppress("UNCHECKED_CAST")
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        DrawerStateHandler(permissionGranted.let { it as MutableState<Any?> }, 0),
    )

    // Keyed on Unit, so this effect starts once when the screen enters composition and is not
    // restarted by recomposition.
    @Suppress("UNCHECKED_CAST")
    LaunchedEffect(Unit, block = MediaPermissionRequest(permissionLauncher, permissionGranted, null) as suspend CoroutineScope.() -> Unit)
    // The key is the flag's value, so the effect restarts each time it flips, for example from
    // false to true after the user allows access in the system dialog, and the album is read then.
    LaunchedEffect(permissionGranted.value) {
        RefreshAlbumCoroutine(items, permissionGranted, loading, context)
    }
    // System back leaves the same way as the top bar's back button, without calling onConfirm.
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding().navigationBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("返回") }
            Text(
                text = "相册",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Disabled until something is selected; with confirmText "Send", 2 selected and
            // maxCount 9, the label reads "Send(2/9)".
            Button(
                onClick = { onConfirm(selectedUris.toList()) },
                enabled = selectedUris.isNotEmpty(),
            ) {
                Text(if (selectedUris.isEmpty()) confirmText else "$confirmText(${selectedUris.size}/$maxCount)")
            }
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The order matters: a missing permission wins over everything, and the spinner shows
            // only while nothing is loaded yet, so a reload with items already present keeps the
            // grid on screen.
            when {
                !permissionGranted.value -> Text("需要相册权限才能选择图片", color = Color.Gray)
                loading.value && items.isEmpty() -> CircularProgressIndicator()
                // Reached when no load is in progress and the list is still empty.
                items.isEmpty() -> Text("相册中没有图片", color = Color.Gray)
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(ALBUM_COLUMNS),
                    modifier = Modifier.fillMaxSize(),
                    content = AlbumGridContent(items, selectedUris, maxCount),
                )
            }
        }
    }
}
