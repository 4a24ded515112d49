// Stand-in for the creature engine's armatures and their art, which these machines lack: the
// library gives a factory per creature, which builds an armature (a pose) whose slots hold
// containers named as the art names its parts, and their named children.
package armature

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

class Slot(private val display: DisplayObject) {
    fun getDisplay(): Any = display

    fun setVisible(visible: Boolean) {
        display.isVisible = visible
    }

    fun isVisible() = display.isVisible
}

/**
 * [slots] maps each slot name to the names of its display's children.
 */
class Armature(val name: String, slots: Map<String, List<String>>) {
    private val display = Container()
    private val slotsByName = slots.mapValues { (slotName, children) ->
        val container = Container()
        container.name = slotName
        children.forEach { container.addChild(DisplayObject().apply { name = it }) }
        display.addChild(container)
        Slot(container)
    }
    var animationTime = 0f

    fun getDisplay(): DisplayObject = display

    fun getSlot(name: String) = checkNotNull(slotsByName[name]) { "No slot $name in ${this.name}" }
}

class ArmatureFactory(private val armatures: Map<String, Map<String, List<String>>>) {
    fun buildArmature(partName: String) = Armature(partName, checkNotNull(armatures[partName]) { "No armature $partName" })
}

/**
 * The armatures of the art: the cat's side view (head, body, tail and leg parts, each with a
 * body and a stripe) and its two sitting poses.
 */
class ArmatureLibrary {
    private val sitting = mapOf("body" to emptyList<String>(), "stripe" to emptyList())
    private val profile = (listOf("Head", "Body", "Tail") +
        listOf(11, 12, 13, 14, 21, 22, 23, 24, 31, 32, 33, 41, 42, 43).map { "L$it" }).associateWith { listOf("body", "stripe") }
    private val factories = mapOf("cat" to ArmatureFactory(mapOf("Profile" to profile, "SitUp" to sitting, "SitDown" to sitting)))

    fun getFactory(name: String) = checkNotNull(factories[name]) { "No armature factory $name" }
}
