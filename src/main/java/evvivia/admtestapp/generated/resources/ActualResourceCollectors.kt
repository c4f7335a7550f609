/*
 * Exposes one lookup map on Res per resource kind, keyed by String. Each map starts empty and is
 * created once, on first access, then reused.
 */
package evvivia.admtestapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * An empty mutable map typed as read-only Map, so callers see no entries and cannot add any
 * through this property.
 */
@ExperimentalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf<String, DrawableResource>() }

@ExperimentalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf<String, StringResource>() }

@ExperimentalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf<String, StringArrayResource>() }

@ExperimentalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf<String, PluralStringResource>() }

/**
 * Fonts follow the same pattern: an empty map, created once on first access.
 */
@ExperimentalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by lazy { mutableMapOf<String, FontResource>() }
