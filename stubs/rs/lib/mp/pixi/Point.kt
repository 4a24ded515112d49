// Stand-in for the renderer's geometry: a point and a size.
package rs.lib.mp.pixi

data class Point(val x: Float, val y: Float)

data class Size(val width: Float, val height: Float)
