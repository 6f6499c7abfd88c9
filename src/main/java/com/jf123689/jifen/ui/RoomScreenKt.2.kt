package com.jf123689.jifen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jf123689.jifen.data.fmt

@Composable
private fun BoardCore(model: OperatorViewModel, on: Boolean, media: Media) {
    // Narrow screens always get 92dp; otherwise the dial takes 28% of viewport width, clamped
    // between 92 and 124dp (e.g. 400dp wide gives 112dp).
    val size = if (media.narrow) 92.dp else clampDp(92.dp, (media.vw * 0.28f), 124.dp)
    Pressable({ model.openPlayerKbd("0") }, isOn = on) {
        Column(
            Modifier.size(size).alpha(if (on) 1f else 0.78f)
                .then(if (on) Modifier.shadow(6.dp, CircleShape, ambientColor = Color(0x1C533927), spotColor = Color(0x1C533927)) else Modifier)
                .background(Color(0xE6FFFFFF), CircleShape)
                .border(1.dp, hex(0xD8CFC5), CircleShape),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (on) {
                // Only the active board registers an anchor for "0".
                Txt("台板", 14.sp, hex(0x75665B), Modifier.anchor(model, "0"), weight = W700)
                // Font size is picked from the length of the formatted score, not the raw number.
                val len = fmt(model.displayedScore("0")).length
                // Smaller font for longer scores so they fit inside the dial
                val f = if (media.narrow) (if (len >= 8) 14 else if (len >= 6) 18 else 22).sp else (if (len >= 8) 18 else if (len >= 6) 23 else if (media.short) 25 else 32).sp
                // Capping width at the dial size minus 12dp and clipping keeps an oversized score
                // from spilling past the circle's edge.
                Box(Modifier.padding(top = 1.dp).widthIn(max = size - 12.dp).clipToBounds(), contentAlignment = Alignment.Center) { ScoreText(model, "0", f, hex(0x3B312B), W900) }
            } else { Txt("台板", 14.sp, hex(0x75665B), weight = W700); Txt("未开启", 11.sp, hex(0xAAA19A), Modifier.padding(top = 3.dp)) }
        }
    }
}
