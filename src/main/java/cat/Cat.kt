/*
 * Builds a cat actor: it names itself from a shared counter, attaches a CatBody built from the
 * "cat" armature factory, drops itself at a random spot when added, and routes taps to its
 * CatBrowseScript. Each tick advances the body before the base actor tick runs.
 */
package cat

import actor.CreatureActor
import actor.CreatureContext
import core.FloatRange
import core.Logger
import creature.Creature
import numbers.RandomNumbers
import rs.lib.mp.pixi.InteractionEvent

class Cat(context: CreatureContext) : CreatureActor(context) {

	init {
		// The name takes the counter value from before it is incremented.
		this.name = "cat-" + Creature.instanceCounter
		Creature.instanceCounter++

		val armatureFactory = context.getArmatureLibrary().getFactory("cat")
		setCreatureBody(CatBody(this, armatureFactory))
		skinNames = arrayOf(
			"cat-01"
		)
	}

	fun getBody(): CatBody {
		return getCreatureBody() as CatBody
	}

	fun randomizeColor() {
		getBody().pickRandomColor()
	}

	override fun doAdded() {
		super.doAdded()
		setWorldPosition(RandomNumbers.nextFloat() * 10, RandomNumbers.nextFloat() * 10)
	}

	override fun doTap(event: InteractionEvent) {
		reactToTap()
		val browseScript = this.getScript()
		if (browseScript is CatBrowseScript) {
			browseScript.onTapped()
		}
		else {
			Logger.warning("Cat.doTap() Not a browse script")
		}
	}

	override fun tick(dt: Long) {
		if (isDisposed) return
		if (getCreatureBody().isActive()) {
			getCreatureBody().advance(dt)
		}
		super.tick(dt)
	}

	companion object {

		/**
		 * Per-unit speed bounds; CatBrowseScript multiplies them by vectorScale before using them
		 * as speeds.
		 */
		@JvmField
		val speedRange = FloatRange(0.02f, 0.12f)
	}
}
