package editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ge.devtool.app.ui.chrome.uiId

fun boldStyle(foreground: Color): SpanStyle =
    SpanStyle(color = foreground, fontWeight = FontWeight.Bold)

/** Renders [signature]'s label with its active parameter wrapped in [emphasis]. */
fun highlightActiveParameter(signature: DsSignature, emphasis: SpanStyle): AnnotatedString =
    applyHighlight(signature.label, signature.parameters.getOrNull(signature.active), emphasis)

/** Renders one [DsSignatureForm]'s label with its active parameter emphasized — the multi-form
 *  counterpart of [highlightActiveParameter]. A form whose active index has no parameter
 *  highlights nothing. */
fun highlightParameter(form: DsSignatureForm, emphasis: SpanStyle): AnnotatedString =
    applyHighlight(form.label, form.parameters.getOrNull(form.active), emphasis)

/**
 * The range is inclusive, so the end index is range.last + 1. It must lie within s, or substring
 * throws. For example, in "f(a, b)" the range 5..5 emphasizes only "b".
 */
private fun applyHighlight(s: String, range: IntRange?, emphasis: SpanStyle): AnnotatedString {
    return buildAnnotatedString {
        if (range == null) {
            append(s)
        } else {
            append(s.substring(0, range.first))
            withStyle(emphasis) { append(s.substring(range.first, range.last + 1)) }
            append(s.substring(range.last + 1))
        }
    }
}

/**
 * Builds the popup rows for [signature]. With several forms it is one row per form; otherwise it
 * is the single label, which always fits and wraps.
 */
fun buildSignatureRows(
    signature: DsSignature,
    emphasis: SpanStyle,
): List<SignatureRow> {
    // With zero or one form, the signature's own label and active index are used instead of the
    // forms.
    return if (signature.forms.size > 1) {
        signature.forms.map { form ->
            SignatureRow(
                text = highlightParameter(form, emphasis),
                fits = form.fits,
                wraps = form.whole || (form.fits && form.active >= 0),
            )
        }
    } else {
        // A lone label is always shown whole.
        listOf(
            SignatureRow(
                text = highlightActiveParameter(signature, emphasis),
                fits = true,
                wraps = true,
            ),
        )
    }
}

/**
 * Shows [signature] in a non-focusable popup placed by [PopupPositioner] relative to [anchor].
 */
@Composable
fun SignaturePopup(
    signature: DsSignature,
    anchor: IntOffset,
    lineHeight: Int,
    minTop: Int,
) {
    val emphasis = boldStyle(EditorPalette.accent())
    // Rows are rebuilt only when signature changes.
    val rows = remember(signature) { buildSignatureRows(signature, emphasis) }
    val body = EditorTypography.styles().body
    // The popup is non-focusable, so keyboard input stays with the editor while it is shown.
    Popup(
        popupPositionProvider = PopupPositioner(anchor, lineHeight, minTop),
        properties = PopupProperties(focusable = false),
    ) {
        SignatureContent(rows, signature, body)
    }
}

/** Popup body: the signature rows followed by the documentation, if any. */
@Composable
private fun SignatureContent(
    rows: List<SignatureRow>,
    signature: DsSignature,
    body: TextStyle,
) {
    Column(
        modifier =
            Modifier
                .uiId("editor.signature")
                .widthIn(max = 720.dp)
                .background(EditorPalette.surface, RoundedCornerShape(6.dp))
                .border(1.dp, EditorPalette.outline(), RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { row ->
            Text(
                text = row.text,
                maxLines = if (row.wraps) Int.MAX_VALUE else 1,
                overflow = TextOverflow.Ellipsis,
                style = body.copy(color = if (row.fits) EditorPalette.foreground() else EditorPalette.foreground().copy(alpha = 0.5f)),
            )
        }
        // Blank documentation adds no row.
        if (signature.documentation.isNotBlank()) {
            Text(
                text = signature.documentation,
                color = EditorPalette.foreground(),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Places the popup above the line when it stays at or below [minTop], otherwise just below [anchorBottom]. */
fun signaturePopupY(anchorBottom: Int, popupHeight: Int, lineHeight: Int, minTop: Int): Int {
    // Worked example: anchorBottom 200, popupHeight 100 and lineHeight 20 give above = 76, which
    // clears the current line with a 4 px gap. With minTop 80 it falls below instead, at 204.
    val above = anchorBottom - popupHeight - lineHeight - 4
    // A negative minTop is raised to 0, so the popup is never placed above the top edge.
    return if (above >= maxOf(0, minTop)) above else anchorBottom + 4
}
