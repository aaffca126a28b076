package ru.obtelin.todobichi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Navy, Ink and Teal are internal so other files in the module can reuse them. Pale and Line are
 * private to this screen.
 */
internal val Navy = Color(0xFF123E72)
internal val Ink = Color(0xFF173550)
internal val Teal = Color(0xFF158CA1)
private val Pale = Color(0xFFF1F8FA)
private val Line = Color(0xFFDCE9EE)

@Composable
private fun ScanScreen(busy: Boolean, onGallery: () -> Unit, onCamera: () -> Unit) {
    // verticalScroll comes before padding, so the padding lies inside the scrolled content and
    // scrolls with it. Swapping the order would pin the insets outside the scroll area.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp),
    ) {
        Text("ЦИФРОВОЙ АРХИВ", color = Teal, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Spacer(Modifier.height(16.dp))
        Text(
            "История начинается\nсо страницы.",
            color = Ink,
            fontSize = 35.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 42.sp,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "Сфотографируйте рукопись на Тодо бичиг — распознаем текст и покажем его в трёх представлениях.",
            color = Color(0xFF5B7385),
            fontSize = 15.sp,
            lineHeight = 23.sp,
        )
        Spacer(Modifier.height(30.dp))

        // The border and the Surface shape use the same 18.dp rounding. If one radius changes
        // without the other, the outline no longer follows the filled corners.
        Surface(
            modifier = Modifier.fillMaxWidth().border(1.dp, Line, RoundedCornerShape(18.dp)),
            shape = RoundedCornerShape(18.dp),
            color = Pale,
        ) {
            Column(
                Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(112.dp).background(Color(0xFFDFEFF3), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("\u1832\u1823\u1833\u1823", color = Navy, fontSize = 28.sp)
                }
                Spacer(Modifier.height(18.dp))
                Text("Добавьте изображение", color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text("Одна страница · до 25 МБ", color = Color(0xFF6E8491), fontSize = 13.sp)
                Spacer(Modifier.height(24.dp))

                // Both buttons are disabled while busy, so no second capture or pick can start
                // before the current one finishes. The callbacks belong to the caller; this
                // composable keeps no state.
                Button(
                    onClick = onCamera,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("Сделать фото", fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = onGallery,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("Выбрать из галереи")
                }
                // The spinner is added only while busy, so the card grows by 18.dp + 25.dp = 43.dp
                // during work.
                if (busy) {
                    Spacer(Modifier.height(18.dp))
                    CircularProgressIndicator(Modifier.size(25.dp))
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("КАК ЭТО РАБОТАЕТ", color = Teal, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Spacer(Modifier.height(12.dp))
        Text(
            "01  Загрузите страницу\n02  Дождитесь распознавания\n03  Читайте и копируйте результат",
            color = Ink,
            fontSize = 14.sp,
            lineHeight = 29.sp,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "Модель может допускать ошибки. Проверяйте текст по оригиналу.",
            color = Color(0xFF7A8E9A),
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
