package ru.obtelin.todobichi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

val Navy = Color(0xFF123E72)
val Ink = Color(0xFF173550)
val Teal = Color(0xFF158CA1)
private val Pale = Color(0xFFF1F8FA)
private val Line = Color(0xFFDCE9EE)

@Composable
private fun HistoryScreen(jobs: List<ScanJob>, onRefresh: () -> Unit, onOpen: (ScanJob) -> Unit) {
    // Padding comes after verticalScroll, so the 24dp inset scrolls with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Мои страницы", color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onRefresh) { Text("Обновить", color = Navy, fontWeight = FontWeight.Bold) }
        }
        Text("История этого устройства", color = Color(0xFF657B8A), fontSize = 13.sp)
        Spacer(Modifier.height(22.dp))
        // The placeholder shows only for an empty list, and then the loop below draws nothing.
        if (jobs.isEmpty()) Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), Pale) {
            Text("Здесь будут задачи после первого сохранения распознавания.", color = Color(0xFF657B8A), modifier = Modifier.padding(20.dp))
        }
        jobs.forEach { job ->
            Surface(onClick = { onOpen(job) }, modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).border(1.dp, Line, RoundedCornerShape(12.dp)), shape = RoundedCornerShape(12.dp), color = Color.White) {
                Row(Modifier.padding(17.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(52.dp).background(Pale, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) { Text("▧", color = Navy, fontSize = 24.sp) }
                    Spacer(Modifier.width(14.dp))
                    // The weight gives this column all leftover width, so the arrow stays at the
                    // right edge and long filenames are cut to one line instead of pushing it out.
                    Column(Modifier.weight(1f)) {
                        Text(job.filename, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = Ink, maxLines = 1)
                        Spacer(Modifier.height(4.dp))
                        Text("${date(job.createdAt)} · ${status(job.status)}", color = Color(0xFF708593), fontSize = 12.sp)
                    }
                    Text("›", color = Teal, fontSize = 25.sp)
                }
            }
        }
    }
}

/**
 * Any value not listed here, including a missing or misspelled status, is shown as an error.
 */
private fun status(value: String) = when (value) {
    "done" -> "Готово"
    "queued" -> "В очереди"
    "processing" -> "Распознаётся"
    else -> "Ошибка"
}

// Falls back to the raw date part when the timestamp can't be parsed
private fun date(value: String) = runCatching {
    // Parsing needs an ISO-8601 timestamp with an offset, and the formatted time stays in that
    // offset rather than the device's zone.
    OffsetDateTime.parse(value).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
}.getOrDefault(value.take(10))
