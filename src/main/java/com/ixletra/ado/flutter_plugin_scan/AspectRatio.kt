/*
 * Holds a width-to-height ratio reduced by the greatest common divisor, so equal ratios share one
 * x and y, while ordering compares their float values.
 */
package com.ixletra.ado.flutter_plugin_scan

/**
 * 宽高比（约分后的x:y）
 */
class AspectRatio private constructor(val x: Int, val y: Int) : Comparable<AspectRatio> {

    fun toFloat(): Float = x.toFloat() / y

    override fun compareTo(other: AspectRatio): Int = toFloat().compareTo(other.toFloat())

    override fun equals(other: Any?): Boolean = other is AspectRatio && other.x == x && other.y == y

    override fun hashCode(): Int = x * 31 + y

    override fun toString(): String = "$x:$y"

    companion object {
        val DEFAULT_ASPECT_RATIO: AspectRatio = of(4, 3)

        fun of(x: Int, y: Int): AspectRatio {
            val divisor = gcd(x, y)
            // gcd returns 0 only when x and y are both 0, and then the pair is kept as given to
            // avoid dividing by zero. Example: of(1920, 1080) divides by 120 and gives 16:9.
            return if (divisor == 0) AspectRatio(x, y) else AspectRatio(x / divisor, y / divisor)
        }

        private fun gcd(a: Int, b: Int): Int {
            var m = a
            var n = b
            while (n != 0) {
                val t = m % n
                m = n
                n = t
            }
            return m
        }
    }
}
