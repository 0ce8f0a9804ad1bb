/*
 * Static layer settings: REGISTRY maps each layer id to a display name and an optional default
 * radius in meters, and Layers looks ids up there.
 */
package app.torroro.util

object Config {
    // Default radius (meters) for Klotter
    const val DEFAULT_KLOTTER_RADIUS_M = 20

    data class LayerSpec(val id: String, val displayName: String, val defaultRadiusM: Int?)

    // Layer metadata keyed by layer id
    object Layers {
        val REGISTRY: Map<String, LayerSpec> = mapOf(
            "klotter" to LayerSpec("klotter", "Klotter", DEFAULT_KLOTTER_RADIUS_M),
            "wikipedia" to LayerSpec("wikipedia", "Wikipedia", null),
            "fornsok" to LayerSpec("fornsok", "Fornsök", null),
            "dm" to LayerSpec("dm", "DigitaltMuseum", null),
        )
        /**
         * Unknown ids fall back to the id with its first letter capitalized, so "foo" gives "Foo",
         * while "dm" gives "DigitaltMuseum".
         */
        fun name(id: String): String = REGISTRY[id]?.displayName ?: id.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        /**
         * Null both for unknown ids and for registered layers without a radius.
         */
        fun radius(id: String): Int? = REGISTRY[id]?.defaultRadiusM
    }
}
