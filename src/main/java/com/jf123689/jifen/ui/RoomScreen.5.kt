package com.jf123689.jifen.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import com.jf123689.jifen.data.fmt
import kotlin.ranges.coerceIn

/** Shows a score; while a slide is pending, scrolls the old value up to reveal the new one. */
@Composable
private fun ScoreText(model: OperatorViewModel, s: String, size: TextUnit, color: Color, weight: FontWeight) {
    val slide = model.slides[s]
    Box(abBlur(Modifier, model.abHidden), contentAlignment = Alignment.Center) {
        if (slide == null) {
            Txt(fmt(model.displayedScore(s)), size, color, weight = weight, lineHeight = size, maxLines = 1)
        } else {
            // Drive the vertical slide per display-frame until it has fully played.
            val density = LocalDensity.current
            val heightDp = with(density) { size.toDp() }
            val heightPx = with(density) { size.toPx() }
            // Keyed on the slide so a new slide restarts. Seeding from elapsed time keeps
            // recomposition mid-slide from jumping back to zero.
            val progress = remember(slide) { mutableFloatStateOf(progressAt(slide)) }
            LaunchedEffect(slide) {
                while (progress.floatValue < 1f) {
                    // Suspends until the next frame, so progress is recomputed once per frame.
                    withFrameMillis { }
                    progress.floatValue = progressAt(slide)
                }
            }
            // The box is one font size tall, matching the lineHeight of each Txt, so exactly one
            // value fits.
            Box(Modifier.height(heightDp).clipToBounds(), contentAlignment = Alignment.TopStart) {
                // The unbounded height lets both lines stack past the box, and the clip above
                // hides the overflow.
                Column(
                    Modifier.wrapContentHeight(Alignment.Top, unbounded = true).graphicsLayer {
                        // Shifting up by progress times one line height ends with only the new
                        // value in view. With heightPx 48 and progress 0.5, the column sits 24px
                        // up, half of each value showing.
                        translationY = -progress.floatValue * heightPx
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Txt(slide.old, size, color, weight = weight, lineHeight = size, maxLines = 1)
                    Txt(slide.new, size, color, weight = weight, lineHeight = size, maxLines = 1)
                }
            }
        }
    }
}

// Eased progress of a slide over 1.5 seconds since it started.
private fun progressAt(slide: Slide): Float =
    slideEasing.transform(((SystemClock.uptimeMillis() - slide.startedAt) / 1500f).coerceIn(0f, 1f))
