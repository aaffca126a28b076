package ru.obtelin.todobichi

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colour constants and the detail screen for one scanned page.
internal val Ink = Color(0xFF173550)
internal val Teal = Color(0xFF158CA1)
private val Pale = Color(0xFFF1F8FA)
private val Line = Color(0xFFDCE9EE)

@Composable
private fun DetailScreen(job: ScanJob, onDelete: () -> Unit, deleting: Boolean, onImage: suspend () -> ByteArray) {
    // Keyed on job.id so that opening another page starts again on the first tab.
    var tab by remember(job.id) { mutableStateOf(0) }
    // Stays null until the effect below decodes the page and also if decoding throws, because
    // runCatching swallows the error and the placeholder text is shown. Example: a 4000×3000 page
    // gets sample 4 and is decoded at 1000×750.
    var preview by remember(job.id) { mutableStateOf<Bitmap?>(null) }
    val context = LocalContext.current
    // Downsample the page image so that neither side exceeds 1600 px.
    LaunchedEffect(job.id) { runCatching { val bytes = onImage(); val bounds=BitmapFactory.Options().apply { inJustDecodeBounds=true }; BitmapFactory.decodeByteArray(bytes,0,bytes.size,bounds); var sample=1; while (bounds.outWidth/sample>1600 || bounds.outHeight/sample>1600) sample*=2; val options=BitmapFactory.Options().apply { inSampleSize=sample }; preview=BitmapFactory.decodeByteArray(bytes,0,bytes.size,options) } }
    // labels and keys are indexed in step by tab. text is empty when there is no result, no
    // full_text object, or no entry for the key, and empty text shows the "not found" message.
    val labels = listOf("Тодо", "Латиница", "Кириллица"); val keys = listOf("todo", "latin", "kalmyk"); val full = job.result?.optJSONObject("full_text"); val text = full?.optString(keys[tab]).orEmpty()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text("СТРАНИЦА РУКОПИСИ", color = Teal, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Spacer(Modifier.height(9.dp)); Text(job.filename, color=Ink,fontSize=26.sp,fontWeight=FontWeight.Bold,maxLines=2); Text("${date(job.createdAt)} · ${status(job.status)}",color=Color(0xFF6E8391),fontSize=12.sp)
        Spacer(Modifier.height(20.dp)); Surface(Modifier.fillMaxWidth().height(210.dp),RoundedCornerShape(12.dp),Pale){ Box(contentAlignment=Alignment.Center){ preview?.let{ Image(it.asImageBitmap(),"Исходное изображение рукописи",Modifier.fillMaxSize(),contentScale=ContentScale.Fit)} ?: Text("Изображение страницы",color=Color(0xFF6A8495))}}
        Spacer(Modifier.height(24.dp));
        when(job.status){
            "failed" -> Text(job.error ?: "Не удалось обработать изображение",color=Color(0xFF9E3C30))
            "done" -> { Text("Результат распознавания",color=Ink,fontSize=20.sp,fontWeight=FontWeight.Bold); Spacer(Modifier.height(14.dp)); TabRow(tab){ labels.forEachIndexed{i,label->Tab(tab==i,{tab=i},text={ Text(label) })}}; Spacer(Modifier.height(15.dp))
                if(text.isBlank()) Text("Текст на странице не обнаружен",color=Color(0xFF6B8290)) else if(tab==0) TodoText(text) else Surface(Modifier.fillMaxWidth(),RoundedCornerShape(10.dp),Pale){ Text(text,Modifier.padding(20.dp),color=Ink,fontSize=17.sp,lineHeight=27.sp) }
                // Both buttons act on the text of the selected tab only.
                if(text.isNotBlank()) { Spacer(Modifier.height(16.dp)); Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){ OutlinedButton({switchLabel(context,labels,text) {tab=it}}){ Text("Л↔К")}; OutlinedButton({context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,text),"Поделиться текстом"))}){Text("Поделиться")} } }
                Spacer(Modifier.height(14.dp)); Text("Кириллица и латиница — транслитерация. Это не перевод на русский. Сверяйте распознавание с оригиналом.",color=Color(0xFF758B98),fontSize=12.sp,lineHeight=18.sp) }
            "queued","processing" -> Row(verticalAlignment=Alignment.CenterVertically){ CircularProgressIndicator(Modifier.size(25.dp)); Spacer(Modifier.width(15.dp)); Text(if(job.status=="queued") "Ожидает обработки…" else "Распознаём рукопись…",color=Ink) }
        }
        // Deletion is offered only once processing has ended, and it is disabled while a delete is
        // running.
        if (job.status != "queued" && job.status != "processing") { Spacer(Modifier.height(25.dp)); HorizontalDivider(color=Line); TextButton(onDelete,enabled=!deleting){ Text("Удалить страницу",color=Color(0xFF9E3C30)) } }
    }
}

private fun switchLabel(context: Context, labels: List<String>, text: String, select: (Int) -> Unit) {
    // Defaults to the Кириллица tab, or index 2 if that label is absent.
    var next = labels.indices.firstOrNull { labels.getOrNull(it) =="Кириллица"} ?: 2
    // Any Cyrillic letter in the shown text sends the user to Латиница, and otherwise to
    // Кириллица, so the button flips between the two scripts.
    val other = if (Regex("[А-Яа-яЁё]").containsMatchIn(text)) "Латиница" else "Кириллица"
    labels.indices.firstOrNull { labels.getOrNull(it) == other.replace("Латиница","Латиница") }?.let { next = it }
    select(next)
}
