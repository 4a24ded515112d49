/*
 * Runs a dog's behavior loop as a chain of sub-scripts: scheduleIdle starts a 20–40 second
 * DelayScript whose finish calls chooseNextAction, and each chosen scene's finish calls
 * scheduleIdle again. Public start methods let outside code launch a specific scene. The paused
 * flag makes them do nothing, or, for startAction and chooseNextAction, fall back to another idle
 * wait. Each scene's precipitation flag follows alternate(), which toggles on every call.
 */
package dog

import core.Time
import dogactor.DogScript
import kotlin.random.Random
import nativeland.LandscapeViewport
import randomutil.RandomRoller
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.spine.SpineObject
import script.DelayScript
import script.Script
import skeleton.SkeletonCreature
import spine.SpineBody

class DogBehavior(creature: SkeletonCreature) : ActorScript(creature) {
	private var paused = false
	private var alternateCount = 0
	private val creature: SkeletonCreature = creature
	private val view = creature.landscapeView
	/**
	 * Throws IllegalStateException during construction unless the landscape is a LandscapeViewport
	 * with a non-null native land view.
	 */
	private val landscape = checkNotNull((view.getLandscape() as? LandscapeViewport)?.getNativeLandView())
	private val root = landscape.getContent()
	private val chickensDisabled = creature.getContext().flags.isLite()
	private val rollTwo = RandomRoller(1)
	private val rollThree = RandomRoller(1)
	private val rollEight = RandomRoller(2)
	private val random = Random(Time.getTimeMillis())
	private val variants = listOf("holiday", "normal")
	val variant = variants.random()
	private val idleListener: Script.FinishCallback = object : Script.FinishCallback {
		override fun onFinish(s: Script) {
			chooseNextAction()
		}
	}
	private val nextListener: Script.FinishCallback = object : Script.FinishCallback {
		override fun onFinish(s: Script) {
			scheduleIdle()
		}
	}

	private fun alternate(): Boolean {
		// Returns true on even counts (0, 2, 4…), so successive scenes alternate.
		return alternateCount++ % 2 == 0
	}

	/**
	 * True only when the context's lite flag is off and the "chicken" child is a SkeletonCreature
	 * whose SpineBody holds a loaded SpineObject.
	 */
	private fun chickenLoaded(): Boolean {
		if (chickensDisabled) {
			return false
		}
		val chicken = root.getChildByNameOrNull("chicken")
		if (chicken !is SkeletonCreature) {
			return false
		}
		val visual = chicken.getSkeletonBody()
		if (visual !is SpineBody) {
			return false
		}
		val armature = visual.getSpineObject()
		if (armature !is SpineObject) {
			return false
		}
		return armature.isLoaded()
	}

	val isIdle: Boolean
		get() {
			if (paused) {
				return false
			}
			val script = subScript
			return script is DelayScript && script.isRunning
		}

	fun startAction() {
		if (paused) {
			scheduleIdle()
			return
		}
		if (!isIdle) return
		// With the chicken loaded the scene kind is fixed at 6; otherwise it comes from rollEight.
		val action: HomeCreatureScene = if (chickenLoaded()) {
			ActionScene(this, creature, 6)
		}
		else {
			ActionScene(this, creature, rollEight.roll(6))
		}
		action.setPrecipitationEnabled(alternate())
		runSubScript(action, nextListener)
	}

	fun chaseActor(dogActor: SkeletonCreature) {
		if (paused) return
		var chase = ChaseScene(this, creature)
		chase.setPrecipitationEnabled(alternate())
		runSubScript(chase, nextListener)
		// When the first chase does not start running, the other dog is told to enter state 3 on
		// its own post queue, and a chase with the extra true argument is tried; checkNotNull
		// throws if that dog's script is not a DogScript.
		if (!chase.isRunning) {
			dogActor.post {
				val dogScript = checkNotNull(dogActor.getScript() as? DogScript)
				dogScript.requestState(3)
				chase = ChaseScene(this, creature, true)
				chase.setPrecipitationEnabled(alternate())
				runSubScript(chase, nextListener)
			}
		}
	}

	fun startLookAround() {
		if (paused) return
		val action = LookAroundScene(this, creature)
		action.setPrecipitationEnabled(alternate())
		runSubScript(action, nextListener)
	}

	fun startSleeping(chickenIsClose: Boolean) {
		if (paused) return
		val action = SleepScene(this, creature, chickenIsClose)
		action.setPrecipitationEnabled(alternate())
		runSubScript(action, nextListener)
	}

	fun startBark() {
		if (paused) return
		val action = BarkScene(this, creature)
		action.setPrecipitationEnabled(alternate())
		runSubScript(action, nextListener)
	}

	fun startSniff() {
		if (paused) return
		val action = SniffScene(this, creature)
		action.setPrecipitationEnabled(alternate())
		runSubScript(action, nextListener)
	}

	fun startRandomPlay() {
		if (paused) return
		val playKind = rollThree.roll(3)
		val action = PlayScene(this, creature, playKind)
		action.setPrecipitationEnabled(alternate())
		runSubScript(action, nextListener)
	}

	fun startPlay() {
		if (paused) return
		val action = PlayScene(this, creature, 2)
		action.setPrecipitationEnabled(alternate())
		runSubScript(action, nextListener)
	}

	fun scheduleIdle() {
		if (isCancelled) return
		if (!isRunning) return
		runSubScript(DelayScript(random.nextLong(20000L, 40000L)), idleListener)
	}

	fun chooseNextAction() {
		if (isCancelled) return
		if (!isRunning) return
		if (paused) {
			scheduleIdle()
			return
		}
		val action: HomeCreatureScene
		if (random.nextInt(3) == 0) {
			if (rollTwo.roll(2) == 0) {
				val playKind = rollThree.roll(3)
				action = PlayScene(this, creature, playKind)
				action.setPrecipitationEnabled(alternate())
			}
			else {
				action = LookAroundScene(this, creature)
				// Counts a turn without setting precipitation on this scene, keeping the
				// alternation in step.
				alternateCount += 1
			}
		}
		else {
			var actionKind = rollEight.roll(8)
			// Kind 6 needs the chicken, so without it rollEight is re-rolled until it gives
			// another kind.
			if (actionKind == 6) {
				if (!chickenLoaded()) {
					while (actionKind == 6) {
						actionKind = rollEight.roll(8)
					}
				}
			}
			action = ActionScene(this, creature, actionKind)
			action.setPrecipitationEnabled(alternate())
		}
		runSubScript(action, nextListener)
	}

	fun setPaused(paused: Boolean) {
		this.paused = paused
	}


	override fun doStart() {
		scheduleIdle()
		// scheduleIdle returns early unless isRunning already reads true at this point.
		super.doStart()
	}
}
