// Stand-in for Kuikly (not served by any registry): the value types that attrs take, written from
// the project's call sites. Plain values: nothing is drawn or animated.
package com.tencent.kuikly.core.base

/** An ARGB colour; toString() is the unsigned ARGB value in decimal, as the native side parses it. */
class Color(hex: Long) {
    val value: Long = hex and 0xFFFFFFFFL

    constructor(r: Int, g: Int, b: Int, a: Float) :
        this((alphaByte(a).toLong() shl 24) or ((r and 0xFF).toLong() shl 16) or ((g and 0xFF).toLong() shl 8) or (b and 0xFF).toLong())

    /** [hex] gives the RGB part, [alpha] (0..1) the alpha. */
    constructor(hex: Long, alpha: Float) : this((hex and 0xFFFFFFL) or (alphaByte(alpha).toLong() shl 24))

    fun opacity(alpha: Float): Color = Color(value, alpha)

    override fun toString(): String = value.toString()
    override fun equals(other: Any?): Boolean = other is Color && other.value == value
    override fun hashCode(): Int = value.hashCode()

    companion object {
        val WHITE = Color(0xFFFFFFFFL)
        val BLACK = Color(0xFF000000L)
        val TRANSPARENT = Color(0x00000000L)
        val TRANSPARENT_WHITE = Color(0x00FFFFFFL)
    }
}

private fun alphaByte(a: Float): Int = Math.round(a.coerceIn(0f, 1f) * 255f)

class ColorStop(val color: Color, val stopIn01: Float) {
    override fun toString(): String = "$color $stopIn01"
}

enum class Direction { TO_TOP, TO_BOTTOM, TO_LEFT, TO_RIGHT }

/** Durations in seconds. */
class Animation private constructor(val type: String, val duration: Float, val curve: Int = 0) {
    var repeatForever: Boolean = false
        private set

    /**
     * The flag only adds " repeat" to toString here and nothing loops, whereas Kuikly repeats an
     * animation marked this way.
     */
    fun repeatForever(repeat: Boolean): Animation {
        repeatForever = repeat
        return this
    }

    override fun toString(): String = "$type $duration${if (repeatForever) " repeat" else ""}"

    companion object {
        fun linear(durationS: Float): Animation = Animation("linear", durationS)
        fun easeInOut(durationS: Float): Animation = Animation("easeInOut", durationS)
        fun easeOut(durationS: Float): Animation = Animation("easeOut", durationS)
        fun keyboard(duration: Float, curve: Int): Animation = Animation("keyboard", duration, curve)
    }
}

class Translate(val percentageX: Float, val percentageY: Float, val offsetX: Float = 0f, val offsetY: Float = 0f) {
    override fun toString(): String = "translate($percentageX,$percentageY,$offsetX,$offsetY)"
}

class Rotate(val angle: Float) {
    override fun toString(): String = "rotate($angle)"

    companion object {
        val DEFAULT = Rotate(0f)
    }
}

class Scale(val x: Float, val y: Float) {
    override fun toString(): String = "scale($x,$y)"
}

class Skew(val x: Float, val y: Float) {
    override fun toString(): String = "skew($x,$y)"

    companion object {
        val DEFAULT = Skew(0f, 0f)
    }
}

class Anchor(val x: Float, val y: Float) {
    override fun toString(): String = "anchor($x,$y)"

    companion object {
        val DEFAULT = Anchor(0.5f, 0.5f)
    }
}

enum class BorderStyle { SOLID }

class Border(val lineWidth: Float, val lineStyle: BorderStyle, val color: Color) {
    override fun toString(): String = "$lineWidth $lineStyle $color"
}

class BoxShadow(val offsetX: Float, val offsetY: Float, val shadowRadius: Float, val shadowColor: Color) {
    override fun toString(): String = "$offsetX $offsetY $shadowRadius $shadowColor"
}

fun Int.toBoolean(): Boolean = this != 0
