// Stand-in for the landscape's actor engine, which these machines lack: an actor has a place in
// the world, a facing direction and a script, which each tick advances.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject
import script.Script

open class Actor : DisplayObject() {
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    var isDisposed = false
        private set
    private var actorDirection = 1
    private var script: Script? = null

    val direction: Int
        get() = actorDirection

    open fun setDirection(direction: Int) {
        actorDirection = direction
    }

    fun setWorldPosition(x: Float, y: Float) {
        worldX = x
        worldY = y
    }

    fun getScript() = script

    /**
     * Cancels the current script and starts [script].
     */
    fun runScript(script: Script) {
        this.script?.cancel()
        this.script = script
        script.start()
    }

    open fun tick(dt: Long) {
        script?.tick(dt)
    }

    fun dispose() {
        script?.cancel()
        isDisposed = true
    }
}

open class ActorScript(open val actor: Actor) : Script()
