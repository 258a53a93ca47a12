/*
 * Immutable float pair; each operation returns a new Vector2, and the scenes store world z in y.
 * Normalizing a zero vector gives NaN components.
 */
package geom

import kotlin.math.sqrt

class Vector2(private val x: Float, private val y: Float) {
    constructor(v: Float) : this(v, v)

    fun getX(): Float = x

    fun getY(): Float = y

    fun plus(v: Vector2): Vector2 = Vector2(x + v.x, y + v.y)

    fun minus(v: Vector2): Vector2 = Vector2(x - v.x, y - v.y)

    fun times(f: Float): Vector2 = Vector2(x * f, y * f)

    fun dot(v: Vector2): Float = x * v.x + y * v.y

    fun length(): Float = sqrt(dot(this))

    fun normalize(): Vector2 = times(1f / length())
}
