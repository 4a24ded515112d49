// Stand-in for the script of another dog actor in the landscape: it keeps the state it is asked for.
package dogactor

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript

class DogScript(actor: Actor) : ActorScript(actor) {
    var state = 0
        private set

    fun requestState(state: Int) {
        this.state = state
    }
}
