// Stand-in for the creature engine's actors, which these machines lack: a creature has a body,
// speeds toward its target speed on each tick, reacts to taps and tells of control points.
package actor

import armature.ArmatureLibrary
import core.Directions
import creature.CreatureBody
import kotlin.math.abs
import kotlin.math.sign
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.InteractionEvent

class CreatureContext {
    private val armatureLibrary = ArmatureLibrary()

    fun getArmatureLibrary() = armatureLibrary
}

open class CreatureActor(val context: CreatureContext) : Actor() {
    private var body: CreatureBody? = null
    private var speed = 0f
    var skinNames: Array<String> = emptyArray()
    var targetSpeed = Float.NaN
    var vectorScale = 1f
    /**
     * Before vectorScale: the cruise speed, and the speed gained or lost per ms.
     */
    private val cruiseSpeed = 0.07f
    private val acceleration = 0.0001f
    val onControlPoint = Signal<Event>()
    /**
     * Its listeners (a sound, a jump) play the tap reaction.
     */
    val onTapReaction = Signal<Event>()

    val directionSign: Int
        get() = if (direction == Directions.RIGHT) 1 else -1

    fun setCreatureBody(body: CreatureBody) {
        this.body = body
    }

    fun getCreatureBody() = checkNotNull(body)

    fun getArmatureSwitcher() = getCreatureBody().armatureSwitcher

    fun setSpeed(speed: Float) {
        this.speed = speed
    }

    fun getSpeed() = speed

    fun getCruiseSpeed() = cruiseSpeed * vectorScale

    fun setAnimationSpeed(speed: Float) {
        getArmatureSwitcher().animationSpeed = speed
    }

    /**
     * The landscape calls this when the creature is tapped.
     */
    fun tap(event: InteractionEvent) = doTap(event)

    protected open fun doTap(event: InteractionEvent) {
    }

    fun reactToTap() = onTapReaction.dispatch(Event("tap"))

    /**
     * Moves the speed toward targetSpeed, which becomes NaN once reached, then ticks the script.
     */
    override fun tick(dt: Long) {
        if (!targetSpeed.isNaN()) {
            val step = acceleration * vectorScale * dt
            if (abs(targetSpeed - speed) <= step) {
                speed = targetSpeed
                targetSpeed = Float.NaN
            } else {
                speed += sign(targetSpeed - speed) * step
            }
        }
        super.tick(dt)
    }
}
