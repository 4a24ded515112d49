// Stand-in for the creature engine's bodies, which these machines lack: a body builds its parts
// (poses) through createPart, its switcher selects, keeps and animates them, and the creature's
// tick advances the selected one.
package creature

import actor.CreatureActor
import armature.Armature
import armature.ArmatureFactory

object Creature {
    var instanceCounter = 0
}

open class CreatureBody(val creature: CreatureActor, private val armatureFactory: ArmatureFactory) {
    val armatureSwitcher = ArmatureSwitcher(this)

    fun getArmatureFactory() = armatureFactory

    open fun createPart(partName: String): Armature = armatureFactory.buildArmature(partName)

    fun isActive() = armatureSwitcher.getCurrentArmature() != null

    fun advance(dt: Long) {
        val armature = checkNotNull(armatureSwitcher.getCurrentArmature())
        armature.animationTime += dt * armatureSwitcher.animationSpeed
    }
}

class ArmatureSwitcher(private val body: CreatureBody) {
    private val built = HashMap<String, Armature>()
    private var current: Armature? = null
    var animation: String? = null
        private set
    var animationSpeed = 1f

    /**
     * Selects the pose [name], built through the body's createPart the first time.
     */
    fun selectArmature(name: String) {
        current = built.getOrPut(name) { body.createPart(name) }
    }

    fun getCurrentArmature() = current

    fun setAnimation(name: String) {
        animation = name
    }
}
