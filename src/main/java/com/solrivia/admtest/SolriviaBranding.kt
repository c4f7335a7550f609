package com.solrivia.admtest

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Solrivia brand colors, available for usage outside the Material color scheme
 * (status bar, backgrounds).
 */
internal val solriviaPrimary = Color(0xFF3D66FC)
/**
 * Primary text color for content drawn outside the Material color scheme.
 */
internal val solriviaInk = Color(0xFF23262F)
internal val solriviaMuted = Color(0xFF777E90)
internal val solriviaBackground =
    Color(0xFFF7F7F7)
internal val solriviaFieldBg =
    Color(0xFFF5F6FB) // Field surface; distinct from Background

/**
 * Solrivia glyph as pure SVG path data on a 24×24 viewBox, drawn as a Compose
 * [ImageVector].
 */
private const val GLYPH_PATH =
    "M11.134 18.591a4.28 4.28 0 0 0 1.811.409c1.396 0 2.555-.495 3.443-1.47.888-.976 1.337-2.247 1.33-3.776-.005-1.533-.466-2.802-1.366-3.77-.895-.962-2.058-1.448-3.455-1.448h-.068c-.607 0-1.192.127-1.74.377A3.677 3.677 0 0 0 9.72 9.96l-.134.17V5H7.2v13.805h2.366l-.009-1.275v-.216l.135.17c.373.463.858.835 1.444 1.107ZM9.5 13.745c-.006-.886.278-1.631.845-2.214a2.797 2.797 0 0 1 2.075-.869h.052c.815 0 1.486.285 1.996.848.513.566.774 1.32.774 2.235 0 .916-.26 1.67-.774 2.24-.514.572-1.195.863-2.022.863a2.796 2.796 0 0 1-2.09-.884c-.568-.586-.854-1.331-.854-2.219Z"

/**
 * The viewport matches the 24×24 coordinate space of GLYPH_PATH. Changing it without rescaling the
 * path would crop or shrink the glyph.
 */
private fun solriviaGlyph(): ImageVector =
    ImageVector.Builder(
        name = "SolriviaGlyph",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
        .addPath(
            pathData = PathParser().parsePathString(GLYPH_PATH).toNodes(),
            // Fill placeholder only — colorFilter tints it at draw time.
            fill = SolidColor(Color.White),
        )
        .build()

/**
 * Branded "B" mark.
 *
 * Renders the white Solrivia glyph inside a rounded-square tile filled with
 * [MaterialTheme.colorScheme.primary].
 */
@Composable
fun SolriviaLogo(
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
) {
    // Parsing the path string is done once and kept across recompositions, not on every redraw.
    val glyph = remember { solriviaGlyph() }
    // Clip comes before background so the fill follows the rounded corners. The radius is a
    // quarter of size, so the default 28.dp gives a 7.dp corner.
    Box(
        modifier =
            modifier
                .size(size)
                .clip(RoundedCornerShape(size * 0.25f))
                .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        // With no size modifier, the image uses the vector's 24.dp default. In the default 28.dp
        // tile that leaves 2.dp on each side. The tint replaces the placeholder fill.
        Image(
            imageVector = glyph,
            contentDescription = "Solrivia",
            colorFilter = ColorFilter.tint(Color.White),
        )
    }
}
