// Stand-in for the renderer's pointer event, which these machines lack: what a tap hands to the
// object tapped.
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

class InteractionEvent(type: String = "tap") : Event(type)
