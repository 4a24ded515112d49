/*
 * Integer variant that blends two Int values by fraction k, truncating the result.
 */
package interpolation

class IntInterpolator(input: Array<Point>) : Interpolator(input) {
    override fun interpolate(k: Float, y1: Any, y2: Any) = (y1 as Int + (y2 as Int - y1) * k).toInt()
}
