/*
 * One sample, with a float x and a y value of any type.
 */
package interpolation

class Point(@JvmField var x: Float, @JvmField var y: Any)
