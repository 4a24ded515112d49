/*
 * Drives a cat's wandering by alternating between walking, under a WalkScript sub-script, and
 * sitting, using countdown timers reduced by dt. While walking it nudges the target speed at
 * random, then after an initial wait slows to the minimum speed and sits once targetSpeed reads
 * NaN. A listener on the creature's control points ends the script when the cat moves beyond minX
 * or maxX in the direction it is heading.
 */
package cat

import core.Directions
import core.FloatRange
import creature.CreatureScript
import creature.WalkScript
import kotlin.random.Random
import randomutil.randomInRange
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class CatBrowseScript(creature: Cat) : CreatureScript(creature) {
	private var walkScript: WalkScript? = null
	// 0 - idle, 1 - walking, 2 - sitting
	private var state = 0
	private var settled = false
	private var initialTimer = -1f
	private var sitTimer = -1f
	private var turnTimer = -1f
	@JvmField
	var minX = 0f
	@JvmField
	var maxX = 0f

	private val boundsListener = object : EventListener<Event>() {
		override fun onEvent(event: Event) {
			val dir = creature.directionSign
			val x = creature.worldX
			if (dir > 0 && x > maxX || dir < 0 && x < minX) {
				finishWalk()
			}
		}
	}


	override fun doStart() {
		creature.onControlPoint.add(boundsListener)
		startWalking()
	}


	override fun doPause() {
		if (state == 1) {
			state = 0
		}
		// Drops walking back to idle so later ticks do no walking work; a sitting state is kept as
		// it is.
		creature.onControlPoint.remove(boundsListener)
	}


	override fun doTick(dt: Long) {
		if (state == 1) {
			if (initialTimer != -1f) {
				initialTimer -= dt
				if (initialTimer < 0) {
					initialTimer = -1f
					settled = true
					// Pins the current speed, then aims for the slowest speed, 0.02 times
					// vectorScale, which is the minimum of Cat.speedRange.
					creature.setSpeed(creature.getSpeed())
					creature.targetSpeed = .02f * creature.vectorScale
				}
			}
			else if (settled && creature.targetSpeed.isNaN()) {
				checkNotNull(walkScript).cancel()
				sit()
			}

			if (!settled) {
				turnTimer -= dt
				if (turnTimer < 0) {
					wander()
					turnTimer = randomInRange(turnWaitRange)
				}
			}
		}
		else if (state == 2) {
			if (sitTimer != -1f) {
				sitTimer -= dt
				if (sitTimer < 0) {
					sitTimer = -1f
					// The two draws are independent: 10% reverses direction, 18% (0.9 × 0.2)
					// switches the sit pose, and 72% resumes walking.
					if (Random.nextFloat() < .1f) {
						creature.setDirection(Directions.reverse(creature.direction))
						sitTimer = sitWaitRange.randomValue()
					}
					else if (Random.nextFloat() < .2f) {
						val switcher = creature.getArmatureSwitcher()
						val pose = switcher.getCurrentArmature()
						switcher.selectArmature(if (pose?.name == "SitDown") "SitUp" else "SitDown")
						sitTimer = sitWaitRange.randomValue()
					}
					else {
						startWalking()
					}
				}
			}
		}
	}

	private fun startWalking() {
		state = 1
		val newWalkScript = WalkScript(creature)
		this.walkScript = newWalkScript
		creature.targetSpeed = creature.getCruiseSpeed()
		initialTimer = initialWaitRange.randomValue()
		turnTimer = turnWaitRange.randomValue()
		runSubScript(newWalkScript)
	}

	private fun finishWalk() {
		finish()
	}

	private fun wander() {
		val speedRange = Cat.speedRange
		val speedStep = (speedRange.getMax() - speedRange.getMin()) / 8f
		val edgeProximity = creature.vectorScale * .04f
		// Booleans compared with != act as XOR, and the coin is fair, so speeding up or slowing
		// down is an even split either way. Example with vectorScale 1: step is (0.12 − 0.02) / 8
		// = 0.0125, so a current speed of 0.05 targets 0.0625 or 0.0375, clamped to 0.02..0.12.
		val towardCenter = creature.getSpeed() - edgeProximity < 0 != (Random.nextFloat() < .5f)
		val step = if (towardCenter) speedStep else -speedStep
		val current = creature.getSpeed()
		val speedMin = speedRange.getMin() * creature.vectorScale
		val speedMax = speedRange.getMax() * creature.vectorScale
		creature.targetSpeed = minOf(speedMax, maxOf(speedMin, current + step * creature.vectorScale))
	}

	private fun sit() {
		state = 2
		creature.getArmatureSwitcher().setAnimation("default")
		creature.getArmatureSwitcher().selectArmature(if (Random.nextFloat() < .5f) "SitUp" else "SitDown")
		sitTimer = sitWaitRange.randomValue()
	}

	fun onTapped() {
		// A sitting cat starts a new walk first; in every state the speed then jumps to the
		// maximum.
		if (state == 2) startWalking()
		val maxSpeed = Cat.speedRange.getMax() * creature.vectorScale
		creature.setSpeed(maxSpeed)
		creature.targetSpeed = maxSpeed
		creature.setAnimationSpeed(maxSpeed)
	}

	companion object {

		private val initialWaitRange = FloatRange(1000f, 60000f)
		private val sitWaitRange = FloatRange(500f, 15000f)
		private val turnWaitRange = FloatRange(1000f, 15000f)
	}
}
