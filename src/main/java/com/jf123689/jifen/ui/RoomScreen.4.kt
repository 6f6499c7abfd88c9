package com.jf123689.jifen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PlayerCard(model: OperatorViewModel, card: Card, m: Media, modifier: Modifier) {
    // One shape feeds the shadow, clip and border so all three share the 13dp corners. The self
    // card skips the shadow and gets a thicker 2dp border instead.
    val shape = RoundedCornerShape(13.dp)
    // Checks run in order, so a screen that is both short and narrow gets the short size. The same
    // precedence holds for the two sizes below.
    val headH = when { m.short -> 36.dp; m.narrow -> 38.dp; else -> 42.dp }
    val bodyMin = when { m.short -> 54.dp; m.narrow -> 60.dp; else -> 67.dp }
    val scoreSize = when { m.short -> 25.sp; m.narrow -> 26.sp; else -> 29.sp }
    // The whole card is the tap target and opens the player keyboard for this card's id. While
    // pressed it draws at 97% scale, which leaves the layout unchanged.
    Pressable(onClick = { model.openPlayerKbd(card.id) }, modifier = modifier) { pressed ->
        Column(
            Modifier
                .fillMaxWidth()
                .graphicsLayer { if (pressed) { scaleX = 0.97f; scaleY = 0.97f } }
                .then(if (card.isSelf) Modifier else Modifier.shadow(7.dp, shape, ambientColor = Color(0x21533927), spotColor = Color(0x21533927)))
                .clip(shape)
                .background(Color.White)
                .border(if (card.isSelf) 2.dp else 1.dp, if (card.isSelf) hex(0xCB811FL) else Color(0x2470523D), shape)
        ) {
            // header
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(headH)
                    .background(
                        if (card.isSelf) Brush.linearGradient(listOf(hex(0xCE861CL), hex(0xB7680DL)))
                        else Brush.linearGradient(listOf(hex(0x7D5A47L), hex(0x6E4B3DL)))
                    )
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // Names stay on one line and shrink to fit the header.
                Txt(card.name, size = if (m.narrow) 17.sp else 19.sp, color = Color.White, modifier = anchor(Modifier, model, card.id), weight = W800, maxLines = 1, shrink = true)
            }
            // body
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = bodyMin)
                    .background(Color(0xF2FFFFFF))
                    .padding(horizontal = if (m.short) 5.dp else 6.dp, vertical = if (m.short) 5.dp else 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The score is looked up from the model by id, not read from the card.
                ScoreText(model, card.id, scoreSize, hex(0x211D1AL), W800)
            }
        }
    }
}
