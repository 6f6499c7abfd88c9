package com.jf123689.jifen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jf123689.jifen.data.fmt
import com.jf123689.jifen.data.jsStr
import com.jf123689.jifen.data.num
import com.jf123689.jifen.data.v
import org.json.JSONObject

// One feed row: "sender 给 receiver <score>分", with an optional time label above it.
@Composable
private fun FeedLine(obj: JSONObject, hideBottomLine: Boolean, inlineScore: Boolean) {
    // Missing or non-object sender/receiver become empty objects, so the flat fallback keys below
    // are tried instead.
    val sender = obj.v("sender") as? JSONObject ?: JSONObject()
    val receiver = obj.v("receiver") as? JSONObject ?: JSONObject()
    // Lookup order: nested sender name, then the flat "fromName", then "?".
    val fromName = sender.nonBlankString("name") ?: obj.nonBlankString("fromName") ?: "?"
    val receiverName = receiver.nonBlankString("name") ?: obj.nonBlankString("targetName") ?: "?"
    val timeLabel = obj.nonBlankString("timeLabel")
        ?: obj.nonBlankString("createTimeStr")
        ?: obj.nonBlankString("timeStr")
        ?: ""
    // A missing id becomes "undefined", so only an explicit id "0" matches the board check by id.
    val receiverId = receiver.v("id")?.jsStr() ?: "undefined"
    // Receiver id "0" or the name "台板" marks a transfer to the board.
    val isBoardReceiver = receiverId == "0" || receiverName == "台板"
    // Null, false, Int 0 and the empty string count as not revoked; any other value strikes the
    // row through and dims it.
    val isRevoked = obj.v("revoked").let { it != null && it != false && it != 0 && it != "" }
    // A missing score is shown as 0.
    val score = num(obj.v("score") ?: 0)
    val scoreText = fmt(score)
    val deco = if (isRevoked) TextDecoration.LineThrough else null
    val scoreStyle = SpanStyle(color = hex(0xA65F2B), fontWeight = W800)
    val feedBody = buildAnnotatedString {
        append(fromName)
        withStyle(SpanStyle(color = if (isBoardReceiver) hex(0x7E552E) else hex(0x3F342E), fontWeight = W700)) {
            append(" 给 ")
        }
        withStyle(SpanStyle(color = hex(if (isBoardReceiver) 0x2563EB else 0x3F342E), fontWeight = W700)) {
            // A receiver with id "0" is always labelled "台板", whatever its name.
            append(if (isBoardReceiver) "台板" else receiverName)
        }
        // Non-breaking space keeps the score on the same line as the receiver.
        append("\u00A0")
        if (inlineScore) {
            // This key must match the "score" key in inlineContent, or the placeholder stays
            // empty.
            appendInlineContent("score", scoreText)
        } else {
            withStyle(scoreStyle) { append(scoreText) }
        }
        append("分")
    }
    val bodyStyle = textStyle(18.sp, hex(0x4B423C), W700, 29.7.sp, textDecoration = deco)
    // The inline score is measured so its placeholder matches the blurred text it holds.
    val inlineContent: Map<String, InlineTextContent> = if (inlineScore) {
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // Size and weight must match the Txt drawn inside the placeholder, or the blurred score is
        // clipped or padded.
        val measured = measurer.measure(scoreText, TextStyle(fontSize = 18.sp, fontWeight = W800))
        mapOf(
            "score" to InlineTextContent(
                Placeholder(
                    with(density) { measured.size.width.toSp() },
                    with(density) { measured.size.height.toSp() },
                    PlaceholderVerticalAlign.TextCenter
                )
            ) {
                Box(Modifier.abBlur(true), contentAlignment = Alignment.TopStart) {
                    Txt(scoreText, 18.sp, hex(0xA65F2B), weight = W800, maxLines = 1, textDecoration = deco)
                }
            }
        )
    } else emptyMap()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isRevoked) 0.55f else 1f)
            .drawBehind {
                if (!hideBottomLine) {
                    // The 1dp rule sits inside the row's bottom edge and is drawn before padding,
                    // so it spans the full width.
                    drawRect(
                        hex(0xDED7CF),
                        topLeft = Offset(0f, size.height - 1.dp.toPx()),
                        size = Size(size.width, 1.dp.toPx())
                    )
                }
            }
            .padding(horizontal = 2.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (timeLabel.isNotEmpty()) Txt(timeLabel, 14.sp, hex(0xAAA19A), weight = W600, lineHeight = 19.6.sp, textDecoration = deco)
        BasicText(feedBody, style = bodyStyle, inlineContent = inlineContent)
    }
}

/**
 * Only empty strings are rejected; whitespace-only values are kept.
 */
private fun JSONObject.nonBlankString(key: String): String? =
    v(key)?.jsStr()?.takeIf { it.isNotEmpty() }
