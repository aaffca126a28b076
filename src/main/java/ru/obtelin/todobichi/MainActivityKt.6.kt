package ru.obtelin.todobichi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

private fun tabIndex(tab: MutableState<Int>) = tab.value
private fun setTabIndex(tab: MutableState<Int>, index: Int) { tab.value = index }
private fun currentBitmap(bitmap: MutableState<Bitmap?>) = bitmap.value
private fun setCurrentBitmap(bitmap: MutableState<Bitmap?>, value: Bitmap?) { bitmap.value = value }

private fun copyToClipboard(context: Context, labels: List<String>, text: String, tab: MutableState<Int>) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label is chosen by the current tab, so tab.value must be a valid index into labels
    // or this call throws.
    clipboard.setPrimaryClip(ClipData.newPlainText(labels[tab.value], text))
}

@Composable
private fun TodoText(text: String) {
    // Escape the text before it is placed into the HTML page
    val safeText = remember(text) { TextUtils.htmlEncode(text) }

    // Vertical Mongolian script rendered in a WebView with the bundled font
    val html = """<!doctype html><html lang="mn"><head><meta name="viewport" content="width=device-width, initial-scale=1"><style>
        @font-face { font-family: Todo; src: url('NotoSansMongolian-Regular.ttf'); }
        body { margin:0; padding:18px; background:#f1f8fa; color:#173550; }
        .text { font: 22px Todo,serif; writing-mode:vertical-lr; white-space:pre-wrap; height:260px; max-width:100%; overflow-x:auto; }
        </style></head><body><div class="text">$safeText</div></body></html>"""

    AndroidView(
        modifier = Modifier.fillMaxWidth().height(305.dp),
        factory = { context ->
            WebView(context).apply { settings.javaScriptEnabled = false }
        },
        update = { view -> view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null) }
    )
}
