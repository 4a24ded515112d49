/*
 * Piecewise interpolation over sorted sample points, with the blending of two neighbouring y
 * values left to subclasses. init splits the points into parallel x and y lists and starts the
 * cached segment index at the middle. getValue walks from that cached index to the segment around
 * x, remembers it for the next lookup, and passes the fraction and both y values to interpolate.
 * xVector must be non-empty and ascending.
 */
package interpolation

open class Interpolator(input: Array<Point>) {
    lateinit var xVector: ArrayList<Float>
        protected set
    lateinit var yVector: ArrayList<Any>
        protected set

    // Segment found by the last lookup; the next lookup starts searching from here
    private var index = 0

    init {
        init(input)
    }

    /**
     * The search goes backward, then forward, then blends. Outside the range it clamps to the
     * first or last y. Example: x=[0,10,20], y=[0f,5f,10f], getValue(15) stops at j=2, so
     * k=(15-10)/(20-10)=0.5 and the result is 7.5.
     */
    fun getValue(x: Float): Any {
        var j = index
        var x2 = xVector[j]
        while (true) {
            if (x >= x2) break
            if (j == 0) {
                return yVector[j]
            }
            j--
            index = j
            x2 = xVector[j]
        }
        val size = xVector.size
        while (true) {
            if (x < x2) break
            j++
            if (j == size) return yVector[size - 1]
            x2 = xVector[j]
            index = j - 1
        }
        val x1 = xVector[j - 1]
        val y1 = yVector[j - 1]
        val y2 = yVector[j]
        return interpolate((x - x1) / (x2 - x1), y1, y2)
    }

    /**
     * Replaces both lists, so it can be called again to reload the points.
     */
    fun init(input: Array<Point>) {
        xVector = arrayListOf()
        yVector = arrayListOf()
        input.forEach { point ->
            xVector.add(point.x)
            yVector.add(point.y)
        }
        index = xVector.size / 2
    }

    protected open fun interpolate(k: Float, y1: Any, y2: Any): Any {
        throw NullPointerException()
    }
}
