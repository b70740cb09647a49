/*
 * Draws a full-width row of pill buttons, one for each of seven fixed TimeSpan values, and
 * highlights the one equal to selected. A tap only calls onSpanSelected. The component holds no
 * selection state, so the caller must pass the new value back as selected for the highlight to
 * move.
 */
package com.mellarex.SimTrade.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.SimTrade.model.TimeSpan

@Composable
fun TimeSpanBar(
    selected: TimeSpan,
    onSpanSelected: (TimeSpan) -> Unit,
    modifier: Modifier = Modifier
) {
    // This list sets the left-to-right order. A TimeSpan not listed here can still be passed as
    // selected, but then no button is highlighted.
    val spans = listOf(
        TimeSpan.LAST_30_MIN,
        TimeSpan.LAST_1_HOUR,
        TimeSpan.LAST_3_HOUR,
        TimeSpan.LAST_6_HOUR,
        TimeSpan.LAST_24_HOUR,
        TimeSpan.LAST_1_WEEK,
        TimeSpan.LAST_1_MONTH
    )

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        spans.forEach { span ->
            val isSelected = span == selected
            // weight(1f) gives each of the seven buttons an equal share of the row width. Zero
            // content padding and 10sp text help the labels fit in such narrow buttons. A corner
            // radius of 18dp is half the 36dp height, so each button has fully rounded ends.
            Button(
                onClick = { onSpanSelected(span) },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 1.dp)
                    .height(36.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isSelected) Color(0xFF1976D2) else Color(0xFFEDF1F5),
                    contentColor = if (isSelected) Color.White else Color(0xFF455A64)
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(
                    text = span.label,
                    fontSize = 10.sp
                )
            }
        }
    }
}
