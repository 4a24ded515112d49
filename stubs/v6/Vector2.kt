// Stand-in for the engine's 2D vector: a point or direction on the ground (x, and depth as y).
package v6

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

class Vector2(val x: Float, val y: Float) {
    fun getLength() = hypot(x, y)

    fun normalize() = multiply(1 / getLength())

    fun multiply(factor: Float) = Vector2(x * factor, y * factor)

    /**
     * Radians between the vector and the ground's x axis, either way: 0 level, PI / 2 straight in depth.
     */
    fun getAngle() = atan2(abs(y), abs(x))
}
