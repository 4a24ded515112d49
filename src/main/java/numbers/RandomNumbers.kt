/*
 * A uniform random float in [0, 1) from Kotlin's default generator.
 */
package numbers

import kotlin.random.Random

object RandomNumbers {
    fun nextFloat() = Random.nextFloat()
}
