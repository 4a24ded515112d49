// Stand-in for the landscape's skeleton creatures: an actor with a body in a landscape view; each
// tick plays its spine animations on, then runs its script.
package skeleton

import nativeland.LandscapeView
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject

open class SkeletonBody(private val displayObject: DisplayObject) {
    fun getDisplayObject() = displayObject
}

open class SkeletonCreature(val landscapeView: LandscapeView, private val body: SkeletonBody) : Actor() {
    fun getContext() = landscapeView.getLandscape().context

    fun getSkeletonBody() = body

    fun getBody() = body

    /**
     * Runs [block] on the creature's thread.
     */
    fun post(block: () -> Unit) = landscapeView.getThread().post(block)

    override fun tick(dt: Long) {
        (body.getDisplayObject() as? SpineObject)?.state?.update(dt / 1000f)
        super.tick(dt)
    }
}
