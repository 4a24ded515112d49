// Stand-in for the creature engine's scripts, which these machines lack: a creature script runs
// on a CreatureActor, and the walk moves it in its side view by its speed in its direction.
package creature

import actor.CreatureActor
import kotlin.math.abs
import kotlin.math.floor
import rs.lib.mp.event.Event
import rs.lib.mp.gl.actor.ActorScript

open class CreatureScript(val creature: CreatureActor) : ActorScript(creature)

/**
 * Each tick moves the creature by speed × dt in its direction; onControlPoint fires once for each
 * whole world unit of x passed.
 */
class WalkScript(creature: CreatureActor) : CreatureScript(creature) {
    override fun doStart() {
        creature.getArmatureSwitcher().selectArmature("Profile")
        creature.getArmatureSwitcher().setAnimation("walk")
    }

    override fun doTick(dt: Long) {
        val x = creature.worldX
        creature.worldX = x + creature.directionSign * creature.getSpeed() * dt
        repeat(abs(floor(creature.worldX) - floor(x)).toInt()) {
            if (isRunning) creature.onControlPoint.dispatch(Event("controlPoint"))
        }
    }
}
