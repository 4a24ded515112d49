package randomutil

import core.FloatRange
import kotlin.random.Random

fun <T> randomElement(array: Array<T>): T = array[Random.nextInt(array.size)]

fun randomInRange(range: FloatRange): Float = range.randomValue()

/**
 * Rolls numbers in [0, count) that differ from the last [memory] results, so that a roll does not
 * repeat what came just before; with no more than [memory] choices any number may come.
 */
class RandomRoller(private val memory: Int) {
    private val history = ArrayDeque<Int>()

    fun roll(count: Int): Int {
        val choices = (0 until count).filter { count <= memory || it !in history }
        val result = choices[Random.nextInt(choices.size)]
        history.addLast(result)
        if (history.size > memory) history.removeFirst()
        return result
    }
}
