// Stand-in for the spine runtime, which these machines lack (and its art): a skeleton display
// object whose animation state plays named animations of the list below on tracks; time runs in
// seconds times the entry's time scale, and a completed animation calls its listener with type 3.
// Slots hold the display objects attached to them; skins are names.
package rs.lib.mp.spine

import core.ThreadController
import rs.lib.mp.pixi.DisplayObject

/**
 * The stand-in's animations (of the dog, its door and the man) with their durations in seconds.
 */
private val ANIMATIONS = HashMap<String, Float>().apply {
    val hands = listOf("hand_carry_left", "hand_carry_right")
    for (name in listOf("walk", "walk_start", "walk_finish", "diagonal_walk_45", "diagonal_walk_from_45", "walk_face", "walk_back")) put("walk/$name", 1f)
    for (name in listOf("", "_45", "_90", "_back45", "_back90")) for (hand in hands) put("separated_walk$name/$hand", 1f)
    for (name in listOf("0_to_45", "0_to_back45", "45_to_0", "45_to_90", "90_to_45", "back45_to_back90", "back45_to_0", "back90_to_back45")) {
        put("rotation_walk/$name", 0.5f)
        for (hand in hands) put("separated_rotation_$name/$hand", 0.5f)
    }
    for (name in listOf("", "_45", "_from_45")) {
        put("rotation/rotation$name", 0.6f)
        for (hand in listOf("hand_carry_left_to_right", "hand_carry_right_to_left")) put("separated_rotation$name/$hand", 0.6f)
    }
    put("run/run", 0.6f)
    for (name in listOf("home_out/homeout_happy", "home_out/homeout_sad", "home_out/home_out", "home_in/scene", "home_in/direct",
        "home_in", "stretch", "open_home_out_happy", "open_home_out_sad", "open_home_out", "open_home_in_scene", "open_home_in")) put(name, 3f)
}

class SpineObject(private var skeletonFile: String? = null) : DisplayObject() {
    val state = AnimationState()
    val skeleton = Skeleton()
    val slots = HashMap<String, DisplayObject>()

    fun isLoaded() = skeletonFile != null

    fun setSkeleton(file: String) {
        skeletonFile = file
        state.clearTracks()
    }

    /**
     * With [add], the animation is queued after the track's current one.
     */
    fun setAnimation(track: Int, name: String, loop: Boolean, add: Boolean) =
        if (add) state.addAnimation(track, name, loop) else state.setAnimation(track, name, loop)

    /**
     * Puts [item] on the slot; the placement arguments only matter to drawing.
     */
    fun attachSkeletonToSlot(slot: String, bone: String, x: Float, y: Float, rotation: Float, offsetX: Float,
        offsetY: Float, offsetRotation: Float, scale: Float, depth: Float, item: DisplayObject) {
        slots[slot] = item
    }

    fun removeSkeletonFromSlot(slot: String) {
        slots.remove(slot)
    }
}

class Skeleton {
    var skin: String? = null
    /**
     * The skin whose attachments show: the one set at the last setToSetupPose().
     */
    var shownSkin: String? = null
        private set

    fun setToSetupPose() {
        shownSkin = skin
    }
}

class AnimationState {
    private val tracks = arrayOfNulls<SpineTrackEntry>(3)

    fun hasAnimation(name: String) = name in ANIMATIONS

    fun getCurrent(track: Int) = tracks[track]

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? {
        val entry = SpineTrackEntry(name, ANIMATIONS[name] ?: return null, loop)
        tracks[track] = entry
        return entry
    }

    fun addAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? {
        val current = tracks[track]
        if (current == null || current.isComplete) return setAnimation(track, name, loop)
        return SpineTrackEntry(name, ANIMATIONS[name] ?: return null, loop).also { current.next = it }
    }

    /**
     * Mixes the track out to nothing over [mixDuration] seconds.
     */
    fun setEmptyAnimation(track: Int, mixDuration: Float) {
        tracks[track] = if (mixDuration > 0) SpineTrackEntry(null, mixDuration, false) else null
    }

    fun clearTracks() = tracks.fill(null)

    fun update(dt: Float) {
        for (i in tracks.indices) {
            val entry = tracks[i] ?: continue
            entry.update(dt)
            // A listener may have replaced the entry.
            if (entry.isComplete && tracks[i] === entry && (entry.next != null || entry.animationName == null)) tracks[i] = entry.next
        }
    }
}

class SpineTrackEntry(val animationName: String?, val trackDuration: Float, private val loop: Boolean) {
    var trackTime = 0f
    var timeScale = 1f
    var mixDuration = 0f
    var reverse = false
    internal var next: SpineTrackEntry? = null
    private var listener: ((SpineTrackEntry, Int, Any?, Any?) -> Unit)? = null
    private var thread: ThreadController? = null

    val isComplete: Boolean
        get() = trackTime >= trackDuration

    /**
     * [listener] gets (entry, type, event, data) on [thread]; type 3 is complete.
     */
    fun setListener(thread: ThreadController, listener: (SpineTrackEntry, Int, Any?, Any?) -> Unit) {
        this.thread = thread
        this.listener = listener
    }

    private fun completions() = if (!isComplete) 0 else if (loop) (trackTime / trackDuration).toInt() else 1

    fun update(dt: Float) {
        val before = completions()
        trackTime += dt * timeScale
        if (completions() == before) return
        val listener = listener ?: return
        val thread = thread!!
        if (thread.isThread()) listener(this, 3, null, null) else thread.post { listener(this, 3, null, null) }
    }
}
