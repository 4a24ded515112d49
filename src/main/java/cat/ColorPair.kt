/*
 * Pairs a body color with a stripe color, defaulting the stripe to -1.
 */
package cat

class ColorPair(val bodyColor: Int, val stripeColor: Int = -1)
