package ru.obtelin.todobichi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Navy = Color(0xFF123E72)

// Top bar with an optional back button, the app glyph and the title texts.
@Composable
private fun AppHeader(showBack: Boolean, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Navy)
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With showBack false, nothing takes the back button's place, so the glyph starts right at
        // the 20dp padding.
        if (showBack) {
            TextButton(onClick = onBack) {
                Text("← Назад", color = Color.White, fontSize = 13.sp)
            }
        }
        Text("\u1832", fontSize = 27.sp, color = Color.White)
        // Keeps the glyph apart from the title column.
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "ТОДО БИЧИГ", fontSize = 16.sp, color = Color.White,
                fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
            )
            Text("Чтение рукописей", fontSize = 11.sp, color = Color(0xFFC2DDEB))
        }
    }
}
