/*
 * Drives a skeletal creature through a home scene by mapping cut numbers to actions: walking to
 * grid cells, swapping skeleton or skin, entering and leaving a home through a door object,
 * turning in place, and stretching. applyState starts a cut, and tick then advances the home-in
 * and home-out cuts each frame, fading alpha, pulling the actor toward cell 2, and handing back to
 * cut 3 when the track ends. Turns are chained through track listeners, so a walk starts only
 * after the rotation animation reports event type 3. Every track-0 playAnimation also refreshes
 * carry overlays on tracks 1 and 2 from carryFlags, which addCarriedItem, swapHands and removeItem
 * maintain.
 */
package dog

import skeleton.SkeletonCreature
import kg.CreatureScene
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import v6.Vector2
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

/**
 * Subclasses can reshape behaviour through the open getWalkAnimation, getRotationAnim,
 * chooseHomeInAnim and chooseHomeOutAnim; skinConfig is read only for its variant, in cut 1002.
 */
abstract class HomeCreatureScene(
    private val skinConfig: DogBehavior?,
    skeletonCreature: SkeletonCreature
) : CreatureScene(skeletonCreature) {
    companion object {
        /**
         * Index 0 is the happy exit, 1 the sad one and 2 the plain one; chooseHomeOutAnim picks by
         * weather, and the rotation, transition and carry lookups all compare against all three.
         */
        private val homeOutAnimations = arrayOf("home_out/homeout_happy", "home_out/homeout_sad", "home_out/home_out")
        /**
         * Index 0 is the scene variant, which playHomeIn gives a 3 s approach window; index 1 is
         * tried next and index 2 is the last fallback.
         */
        private val homeInAnimations = arrayOf("home_in/scene", "home_in/direct", "home_in")
    }

    /**
     * While false, chooseHomeOutAnim leaves both hasRain and sunThere false, so the plain exit
     * animation is the one requested.
     */
    private var precipitationEnabled = false
    fun setPrecipitationEnabled(precipitationEnabled: Boolean) {
        this.precipitationEnabled = precipitationEnabled
    }

    /**
     * Multiplies rotation playback speed both in getTrackTimeScale and on the turn entries that
     * cut 1 starts.
     */
    private val rotationSpeed = 1.0f
    /**
     * When non-null, getWalkAnimation returns it for every angle, cut 1 skips the turn animation,
     * and its playback speed and movement speed follow the speed factor.
     */
    private var walkAnimOverride: String? = null
    /**
     * Index 0 is the left hand and 1 the right; a true flag makes track hand+1 play a carry
     * overlay.
     */
    private var carryFlags = arrayOf(false, false)
    /**
     * Seconds of the home-in track during which tick pulls the actor toward cell 2; playHomeIn
     * sets it to 3 or 1.
     */
    private var entryTimeLimit = 1F
    /**
     * True only while swapHands rebuilds the overlays, so getMixDuration returns 0 and the hands
     * switch without blending.
     */
    private var reorderingItems = false

    override fun getAnimationTimeScale(): Float {
        return 1.3f
    }

    protected override fun getWalkSpeed(): Float {
        return 2.2f
    }

    protected override fun getRunSpeed(): Float {
        return 5.0f
    }

    init {
        setBoundsWidth(50f)
        setBoundsDepth(35f)
        setBoundsHeight(20f)
        setup()
    }

    /**
     * The walk override's track speed follows getSpeedFactor, so its animation keeps pace with
     * movement speed; names not matched here use the parent's scale.
     */
    protected override fun getTrackTimeScale(track: Int, name: String): Float {
        if (name == "walk/walk_start") {
            return 0.75f
        }
        if (name.startsWith("rotation/")) {
            return rotationSpeed
        }
        if (name == walkAnimOverride) {
            return getSpeedFactor()
        }
        return super.getTrackTimeScale(track, name)
    }

    /**
     * Only 1001–1005 get names here; 1006 and 1007 are still handled by applyState but fall
     * through to the parent's naming.
     */
    override fun getCutName(cutNumber: Int): String {
        return when (cutNumber) {
            1001 -> "SKEL_MAN"
            1002 -> "SKIN_DEFAULT"
            1003 -> "SKIN_NAKED"
            1004 -> "HOME_IN"
            1005 -> "HOME_OUT"
            else -> super.getCutName(cutNumber)
        }
    }

    /**
     * The checks run in order and the first match wins, so reorderingItems outranks everything.
     * For example, cur "walk/walk" with next "walk/walk_face" returns 0 at the second check, and
     * the 0.5 diagonal case is never reached for it.
     */
    protected override fun getMixDuration(cur: String, next: String): Float {
        if (reorderingItems) {
            return 0f
        }
        if (next == "walk/walk_back" || next == "walk/walk_face") {
            return 0f
        }
        if (cur == "rotation/rotation") {
            return 0.3f
        }
        if (next.startsWith("home_in/")) {
            return 0.3f
        }
        // Moving an overlay from one hand to the other cuts instantly, while any other change into
        // a hand_carry animation blends for 0.3 s.
        val switchesHands = cur.contains("/hand_carry_right") && next.contains("/hand_carry_left") ||
                cur.contains("/hand_carry_left") && next.contains("/hand_carry_right")
        if (switchesHands) {
            return 0f
        }
        if (next.contains("/hand_carry")) {
            return 0.3f
        }
        // Uses contains, so any name with "home_out/" in it snaps with no blend.
        if (next.contains("home_out/")) {
            return 0f
        }
        if (next == "umbrella/end_left") {
            return 0f
        }
        if (cur == "walk/walk") {
            val nextIsDiagonalTurn = next == "rotation_walk/0_to_45" || next == "rotation_walk/0_to_back45"
            if (nextIsDiagonalTurn) {
                return 0.5f
            }
        }
        return 0.3f
    }

    /**
     * Returns an in-between turn to play once before next, or null to go straight to next.
     * Example: cur "walk/diagonal_walk_45" with next "walk/walk" yields "rotation_walk/45_to_0".
     * Cut 1 uses this only when the facing side stays the same.
     */
    protected override fun getRotationTransition(cur: String, next: String): String? {
        if (cur == "swimming/get_out_of_water" && next == "walk/walk") {
            return "walk/walk_start"
        }
        if (cur == homeOutAnimations[0] || cur == homeOutAnimations[1] || cur == homeOutAnimations[2]) {
            if (next == "walk/walk") {
                return "walk/walk_start"
            }
        } else if (cur == "walk/walk") {
            if (next == "walk/diagonal_walk_45") {
                return "rotation_walk/0_to_45"
            } else if (next == "walk/diagonal_walk_from_45") {
                return "rotation_walk/0_to_back45"
            }
        } else if (cur == "walk/diagonal_walk_45") {
            if (next == "walk/walk") {
                return "rotation_walk/45_to_0"
            } else if (next == "walk/walk_face") {
                return "rotation_walk/45_to_90"
            }
        } else if (cur == "walk/walk_face") {
            if (next == "walk/diagonal_walk_45") {
                return "rotation_walk/90_to_45"
            }
        } else if (cur == "walk/diagonal_walk_from_45") {
            if (next == "walk/walk") {
                return "rotation_walk/back45_to_0"
            } else if (next == "walk/walk_back") {
                return "rotation_walk/back45_to_back90"
            }
        } else if (cur == "walk/walk_back") {
            if (next == "walk/diagonal_walk_from_45") {
                return "rotation_walk/back90_to_back45"
            }
        }
        return null
    }

    /**
     * Returns the overlay for one hand given the track-0 animation, or "" when that hand carries
     * nothing or the animation has no mapping. An empty result makes playAnimation clear that
     * hand's track. Example: hand 1 carrying during "rotation/rotation" gives
     * "separated_rotation/hand_carry_right_to_left".
     */
    private fun getCarrySeparatedAnim(animName: String, hand: Int): String {
        if (!carryFlags[hand]) {
            return ""
        }
        val carryAnim = if (hand == 0) "hand_carry_left" else "hand_carry_right"
        val rotationCarryAnim = if (hand == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"

        when (animName) {
            "walk/walk", "walk/walk_start", homeInAnimations[0], homeInAnimations[1],
            homeInAnimations[2] -> return "separated_walk/" + carryAnim
            homeOutAnimations[0], homeOutAnimations[1], homeOutAnimations[2] -> return "separated_walk/" + carryAnim
            "walk/diagonal_walk_45" -> return "separated_walk_45/" + carryAnim
            "walk/walk_face" -> return "separated_walk_90/" + carryAnim
            "walk/diagonal_walk_from_45" -> return "separated_walk_back45/" + carryAnim
            "walk/walk_back" -> return "separated_walk_back90/" + carryAnim
            "rotation/rotation" -> return "separated_rotation/" + rotationCarryAnim
            "rotation/rotation_45" -> return "separated_rotation_45/" + rotationCarryAnim
            "rotation/rotation_from_45" -> return "separated_rotation_from_45/" + rotationCarryAnim
            "rotation_walk/0_to_45" -> return "separated_rotation_0_to_45/" + carryAnim
            "rotation_walk/0_to_back45" -> return "separated_rotation_0_to_back45/" + carryAnim
            "rotation_walk/45_to_0" -> return "separated_rotation_45_to_0/" + carryAnim
            "rotation_walk/45_to_90" -> return "separated_rotation_45_to_90/" + carryAnim
            "rotation_walk/90_to_45" -> return "separated_rotation_90_to_45/" + carryAnim
            "rotation_walk/back45_to_back90" -> return "separated_rotation_back45_to_back90/" + carryAnim
            "rotation_walk/back45_to_0" -> return "separated_rotation_back45_to_0/" + carryAnim
            "rotation_walk/back90_to_back45" -> return "separated_rotation_back90_to_back45/" + carryAnim
        }

        return ""
    }

    /**
     * swapHands uses this to play turn overlays once and add them to the existing track, while
     * other overlays loop.
     */
    private fun isRotationCarryAnim(animName: String): Boolean {
        return animName.contains("left_to_right") || animName.contains("right_to_left")
    }

    /**
     * Track-0 playback also drives tracks 1 and 2: each hand gets its matching overlay with the
     * same loop and direction flags, or a 0.2 s track clear. The nested call targets track 1 or 2,
     * so it does not recurse again.
     */
    protected override fun playAnimation(
        track: Int,
        name: String,
        loop: Boolean,
        isDirectionReverse: Boolean,
        addToExisting: Boolean
    ): SpineTrackEntry? {
        val ret = super.playAnimation(track, name, loop, isDirectionReverse, addToExisting)
        if (track == 0) {
            for (i in carryFlags.indices) {
                val separatedAnim = getCarrySeparatedAnim(name, i)
                if (separatedAnim != "") {
                    playAnimation(i + 1, separatedAnim, loop, isDirectionReverse, addToExisting)
                } else {
                    clearTrack(i + 1, 0.2f)
                }
            }
        }
        return ret
    }

    override fun tick(ms: Long) {
        super.tick(ms)
        // Milliseconds become seconds for the manual track update in the stretch cut.
        val dt = ms * 0.001f
        val cut = getCutNumber()
        when (cut) {
            // home out
            1005 -> {
                // A missing track-0 entry ends the exit at once by returning to cut 3.
                val entry = getTrackEntries()[0]
                if (entry == null) {
                    applyState(3)
                    return
                }
                val spineObject = getSpineObject()
                // The fade starts at 0.2 s and reaches full opacity at 0.7 s; at trackTime 0.45
                // alpha is (0.25 / 0.5) = 0.5, and min keeps it at 1 afterwards.
                spineObject.alpha = min((entry.trackTime - 0.2f) / 0.5f, 1.0f)
                // After one second of the exit the actor's depth changes from the 457 set when the
                // cut started.
                if (entry.trackTime > 1) {
                    actor.worldZ = 455f
                }
                val finishStep = entry.trackDuration
                // Hands back 0.6 s before the track's end; with a 2.0 s duration the switch to cut
                // 3 happens once trackTime passes 1.4.
                if (entry.isComplete || entry.trackTime > finishStep - 0.6f) {
                    applyState(3)
                }
            }
            // home in
            1004 -> {
                val entry = getTrackEntries()[0]
                if (entry == null) {
                    applyState(3)
                    return
                }
                // The window is 3 s for the scene variant and 1 s otherwise; once it has passed,
                // only the depth is pinned.
                if (entry.trackTime <= entryTimeLimit) {
                    val cellPos = getGrid().getCell(2).getPosition()
                    val phase = entry.trackTime / entryTimeLimit
                    // Each tick closes a fraction of the remaining gap to cell 2 equal to the
                    // share of the window played, and the scale shrinks by the same factor. At
                    // 0.25 s of a 1 s window a quarter of the remaining distance is covered and
                    // the scale is 0.75 of base.
                    actor.worldX += (cellPos.x - actor.worldX) * phase
                    actor.worldZ += (cellPos.y - actor.worldZ) * phase
                    setScale(getBaseScale().multiply(1 - phase))
                } else {
                    actor.worldZ = 457f
                }
                // Hides the creature at completion so it does not reappear while cut 3 takes over.
                if (entry.isComplete) {
                    val spineObject = getSpineObject()
                    spineObject.alpha = 0F
                    applyState(3)
                }
            }
            // The stretch cut advances track 0 by hand with the elapsed seconds.
            1007 -> updateTrack(0, dt)
            else -> {}
        }
    }

    /**
     * Resolution order: the override wins, then run mode, then angle buckets in degrees (under 20
     * straight, under 60 diagonal, otherwise facing). isCellAnim picks the family; for example,
     * with mode "walk", 45 degrees and isCellAnim false give "walk/diagonal_walk_from_45".
     */
    protected open fun getWalkAnimation(direction: Float, isCellAnim: Boolean): String {
        walkAnimOverride?.let {
            return it
        }
        if (getMoveMode() == "run") {
            return getMoveMode() + "/run"
        }
        if (isCellAnim) {
            return if (direction < 20) {
                getMoveMode() + "/" + getMoveMode()
            } else if (direction < 60) {
                getMoveMode() + "/diagonal_walk_45"
            } else {
                getMoveMode() + "/walk_face"
            }
        }
        return if (direction < 20) {
            getMoveMode() + "/" + getMoveMode()
        } else if (direction < 60) {
            getMoveMode() + "/diagonal_walk_from_45"
        } else {
            getMoveMode() + "/walk_back"
        }
    }

    /**
     * Returns the in-place turn that matches the current pose, or null when there is none; a
     * straight walk turns only when isCellAnim is true.
     */
    protected open fun getRotationAnim(walkAnim: String, isCellAnim: Boolean): String? {
        if (walkAnim == "walk/diagonal_walk_45") {
            return "rotation/rotation_45"
        }
        if (walkAnim == "walk/diagonal_walk_from_45") {
            return "rotation/rotation_from_45"
        }
        if (walkAnim == "walk/walk") {
            return if (isCellAnim) {
                "rotation/rotation"
            } else {
                null
            }
        }
        if (walkAnim == homeOutAnimations[0] || walkAnim == homeOutAnimations[1] || walkAnim == homeOutAnimations[2] ||
            walkAnim == "umbrella/start_left" || walkAnim == "umbrella/end_left" || walkAnim == "mini_scene/pluck_the_mushroom"
        ) {
            return "rotation/rotation"
        }
        return null
    }

    /**
     * Faces side 1 and starts the creature animation and the matching door animation at the same
     * time scale; the two branches differ only in the approach window used by tick.
     */
    private fun playHomeIn() {
        setDirection(1)
        clearAnimations()
        val anim = chooseHomeInAnim()
        if (anim.first == homeInAnimations[0]) {
            playAnimation(0, anim.first, false, false)
            val doorSpineObject: SpineObject? = getDoorSpineObject()
            val entry = doorSpineObject?.setAnimation(0, anim.second, false, false)
            entry?.timeScale = getAnimationTimeScale()
            entryTimeLimit = 3F
        } else {
            playAnimation(0, anim.first, false, false)
            val doorSpineObject: SpineObject? = getDoorSpineObject()
            val entry = doorSpineObject?.setAnimation(0, anim.second, false, false)
            entry?.timeScale = getAnimationTimeScale()
            entryTimeLimit = 1F
        }
    }

    protected fun setWalkAnimOverride(walkAnimOverride: String?) {
        this.walkAnimOverride = walkAnimOverride
    }

    /**
     * Speed comes from the track-0 animation name. Turning walks and override walks move at walk
     * speed times the factor, or run speed when the override name contains "run". In-place
     * rotation and walk_finish stand still, and a missing track or name also gives 0.
     */
    override fun getCurrentSpeed(): Float {
        val spineObject = getSpineObject()
        val state = spineObject.state
        val trackEntry = state.getCurrent(0)
        if (trackEntry != null) {
            val animName = trackEntry.animationName
            if (animName != null) {
                if (animName.startsWith("rotation_walk")) {
                    return getWalkSpeed() * getSpeedFactor()
                }
                if (walkAnimOverride == animName) {
                    if (animName.contains("run")) return getRunSpeed()
                    return getWalkSpeed() * getSpeedFactor()
                }
                // t is the fraction of the animation played; diagonal rotations move at full speed
                // at both ends and stop midway, so t = 0.25 gives abs(-0.25) * 2 = 0.5.
                val t = trackEntry.trackTime / trackEntry.trackDuration
                when (animName) {
                    "rotation/rotation" -> {
                        return 0f
                    }
                    "rotation/rotation_45", "rotation/rotation_from_45" -> {
                        return abs(t - 0.5f) * 2
                    }
                    "walk/walk_finish" -> {
                        return 0f
                    }
                    else -> {
                        return super.getCurrentSpeed()
                    }
                }
            }
        }
        return 0f
    }

    override fun applyState(cutNumber: Int, itemIndex: Int) {
        val spineObject = getSpineObject()
        val state = spineObject.state
        // Cuts of 1000 and above are always handled here, while cut 1 is handled only when the
        // skeleton has "rotation/rotation"; everything else goes to the parent. The cut and item
        // index are stored first, so tick and the getters see the new cut.
        if (cutNumber >= 1000 || (cutNumber == 1 && state.hasAnimation("rotation/rotation"))) {
            setCutNumber(cutNumber)
            setItemIndex(itemIndex)
            when (getCutNumber()) {
                // walk to a grid cell
                1 -> run {
                    // The walk starts from the actor's present position; the normalized direction
                    // to the cell picks the animation family through its y sign and the angle
                    // bucket through its degrees.
                    setCurrentPoint(Vector2(actor.worldX, actor.worldZ))
                    val cellPos = getGrid().getCell(itemIndex).getPosition()
                    val cellPoint = getDirectionVector(getCurrentPoint(), cellPos)
                    val vector = cellPoint.normalize()
                    val isCellAnim = vector.y > -0.1f
                    // radians to degrees
                    val direction = vector.getAngle() * 57.29578f
                    val toRight = cellPoint.x > 0
                    // Side 2 is chosen when the target lies at positive x. On a side change the
                    // current pose's turn plays first, and on event type 3 the walk is chosen; if
                    // that walk has its own turn, that turn plays reversed with no mix before the
                    // loop starts.
                    if (getDirection() != (if (toRight) 2 else 1)) {
                        setDirection(if (toRight) 2 else 1)
                        val rotAnim = getRotationAnim(getAnimationNames()[0], isCellAnim)
                        if (rotAnim != null && walkAnimOverride == null) {
                            playAnimation(0, rotAnim, false, false)
                            getTrackEntries()[0]?.timeScale = getAnimationTimeScale() * rotationSpeed
                            getTrackEntries()[0]?.setListener(getEventDispatcher().getThread()) { _, type, _, _ ->
                                if (type == 3) {
                                    clearAnimations()
                                    val animName = getWalkAnimation(direction, isCellAnim)
                                    val rotAnim = getRotationAnim(animName, isCellAnim)
                                    if (rotAnim == null) {
                                        playAnimation(0, animName, true, true)
                                    } else {
                                        // The name and entry are written directly instead of
                                        // through playAnimation, so the carry overlays keep
                                        // whatever the previous track-0 call set.
                                        getAnimationNames()[0] = rotAnim
                                        getTrackEntries()[0] = getSpineObject().state.setAnimation(0, getAnimationNames()[0], false)
                                        getTrackEntries()[0]?.timeScale = getAnimationTimeScale() * rotationSpeed
                                        getTrackEntries()[0]?.mixDuration = 0f
                                        getTrackEntries()[0]?.reverse = true
                                        getTrackEntries()[0]?.setListener(getEventDispatcher().getThread()) { _, type, _, _ ->
                                            if (type == 3) {
                                                playAnimation(0, animName, true, true)
                                            }
                                            Unit
                                        }
                                    }

                                }
                                Unit
                            }
                        } else {
                            // With no turn available, or with an override active, the walk starts
                            // directly; plain "walk/walk" is preceded by "walk/walk_start".
                            clearAnimations()
                            val animName = getWalkAnimation(direction, isCellAnim)
                            if (animName == "walk/walk") {
                                playAnimation(0, "walk/walk_start", false, true)
                            }
                            playAnimation(0, animName, true, true)
                        }
                    } else {
                        clearAnimations()
                        val animName = getWalkAnimation(direction, isCellAnim)
                        // On the same side, any transition from the previous animation is queued
                        // before the looping walk.
                        val rotAnim = getRotationTransition(getAnimationNames()[0], animName)
                        if (rotAnim != null) {
                            playAnimation(0, rotAnim, false, false)
                            playAnimation(0, animName, true, true)
                        } else {
                            playAnimation(0, animName, true, true)
                        }
                    }
                }
                // man skeleton
                1001 -> {
                    // The stored name is reset before the skeleton swap; the walk is then started
                    // and the parent is given cut 3.
                    getAnimationNames()[0] = ""
                    spineObject.setSkeleton("grandpa.skel")
                    playAnimation(0, "walk/walk")
                    super.applyState(3, 0)
                }
                // default skin
                1002 -> {
                    // Falls back to "normal" when skinConfig is null; the setup pose is reapplied
                    // so the new skin's attachments show.
                    spineObject.skeleton.skin = skinConfig?.variant ?: "normal"
                    spineObject.skeleton.setToSetupPose()
                    super.applyState(3, 0)
                }
                // random naked skin
                1003 -> {
                    val skins = listOf("naked_flowers", "naked_gray", "naked_strip")
                    // One of the three naked skins is picked with equal chance.
                    spineObject.skeleton.skin = skins.random(Random)
                    spineObject.skeleton.setToSetupPose()
                    super.applyState(3, 0)
                }
                // home in
                1004 -> {
                    // Already facing side 1, the entry starts at once; otherwise the current
                    // pose's turn plays first and playHomeIn runs on event type 3.
                    if (getDirection() == 1) {
                        playHomeIn()
                        return
                    }
                    val rotAnim = getRotationAnim(getAnimationNames()[0], true)
                    if (rotAnim == null) {
                        playHomeIn()
                    } else {
                        val entry = playAnimation(0, rotAnim, false)
                        entry?.setListener(getEventDispatcher().getThread()) { _, type, _, _ ->
                            if (type == 3) {
                                playHomeIn()
                            }
                            Unit
                        }
                    }
                }
                // home out
                1005 -> {
                    setDirection(2)
                    clearAnimations()
                    // The exit starts invisible at cell 2's x with y 0 and depth 457, and tick
                    // fades it in.
                    val cellPos = getGrid().getCell(2).getPosition()
                    actor.worldX = cellPos.x
                    actor.worldY = 0f
                    actor.worldZ = 457f
                    spineObject.alpha = 0F
                    val anim = chooseHomeOutAnim()
                    playAnimation(0, anim.first, false, false)
                    val doorSpineObject = getDoorSpineObject()
                    val entry = doorSpineObject?.setAnimation(0, anim.second, false, false)
                    entry?.timeScale = getAnimationTimeScale()
                }
                // turn to the given side and back
                1006 -> {
                    // itemIndex 1 means side 2, and any other value means side 1. With no side
                    // change or no turn animation, control returns straight to cut 3.
                    val direction = if (itemIndex == 1) 2 else 1
                    if (getDirection() != direction) {
                        setDirection(direction)
                        val rotAnim = getRotationAnim(getAnimationNames()[0], true)
                        if (rotAnim != null) {
                            // The turn plays, then the previous animation plays reversed with no
                            // mix, and only its event type 3 posts applyState(3, 0) to the
                            // dispatcher thread rather than calling it inside the listener.
                            var entry = playAnimation(0, rotAnim, false)
                            entry?.setListener(getEventDispatcher().getThread()) { _, type, _, _ ->
                                if (type == 3) {
                                    clearAnimations()
                                    val animName = getAnimationNames()[0]
                                    entry = playAnimation(0, animName, false)
                                    entry?.mixDuration = 0f
                                    entry?.reverse = true
                                    entry?.setListener(getEventDispatcher().getThread()) { _, type, _, _ ->
                                        if (type == 3) {
                                            getEventDispatcher().getThread().post {
                                                applyState(3, 0)
                                            }
                                        }
                                        Unit
                                    }
                                }
                                Unit
                            }
                            return
                        }
                    }
                    super.applyState(3, 0)
                }
                // stretch
                1007 -> {
                    // The stretch is made visible and played once; tick then advances it.
                    spineObject.alpha = 1f
                    playAnimation(0, "stretch", false)
                }
            }
        } else {
            super.applyState(cutNumber, itemIndex)
        }
    }

    /**
     * There is about a one-in-three chance of the scene variant when the skeleton has it;
     * otherwise the direct variant is used if present, else the plain one. The second element
     * names the door animation.
     */
    protected open fun chooseHomeInAnim(): Pair<String, String> {
        if (Random.nextFloat() < 0.333f && getSpineObject().state.hasAnimation(homeInAnimations[0])) {
            return Pair(homeInAnimations[0], "open_home_in_scene")
        }
        if (getSpineObject().state.hasAnimation(homeInAnimations[1])) {
            return Pair(homeInAnimations[1], "open_home_in")
        }
        return Pair(homeInAnimations[2], "open_home_in")
    }

    protected open fun chooseHomeOutAnim(): Pair<String, String> {
        val weatherPart = getEventDispatcher().getLandscape().context.getWeather()
        val sky = weatherPart.sky
        val precipitation = sky.precipitation
        val hasRain = precipitationEnabled && precipitation.isPrecipitation && !precipitation.isSnow
        // sunThere is tested before hasRain, so snow gives the happy exit; rain without snow under
        // an overcast sky gives the sad one.
        val sunThere = precipitationEnabled && (precipitation.isSnow || !sky.isOvercast)
        val animName = if (sunThere) homeOutAnimations[0] else if (hasRain) homeOutAnimations[1] else homeOutAnimations[2]
        // A missing animation falls back to "home_out", which is not an array entry, so the cue
        // then becomes "open_home_out".
        val fallbackAnimName = if (getSpineObject().state.hasAnimation(animName)) animName else "home_out"
        val cue = if (fallbackAnimName == homeOutAnimations[0]) "open_home_out_happy" else if (fallbackAnimName == homeOutAnimations[1]) "open_home_out_sad" else "open_home_out"
        val doorSpineObject = getDoorSpineObject()
        val state = doorSpineObject?.state
        // The chosen cue is kept when there is no door object or state, or when the door has it;
        // otherwise "open_home_out" is used.
        val fallbackCue = doorSpineObject == null || state == null || state.hasAnimation(cue)
        return Pair(fallbackAnimName, if (fallbackCue) cue else "open_home_out")
    }

    private fun findDoorCreature(): SkeletonCreature? {
        // Returns null when the container has no child named "door" or when that child is not a
        // SkeletonCreature.
        return getContainer().getChildByNameOrNull("door") as? SkeletonCreature
    }

    protected fun getDoorSpineObject(): SpineObject? {
        return findDoorCreature()?.getBody()?.getDisplayObject() as? SpineObject
    }

    /**
     * Attaches the item to the hand's slot and bone with the magnet offsets, and sets the hand's
     * flag so the next track-0 playAnimation starts its overlay.
     */
    fun addCarriedItem(hand: Int, itemName: String, magnetX: Float, magnetY: Float) {
        addAttachment(
            if (hand == 0) "object_l" else "object_r",
            if (hand == 0) "object_l" else "object_r",
            magnetX,
            magnetY,
            180f,
            0f,
            0f,
            0f,
            1f,
            0f,
            itemName
        )
        carryFlags[hand] = true
    }

    override fun swapHands() {
        // Only attachments whose slot and bone both name the same hand are swapped; an entry
        // without an item object is renamed but not reattached.
        for (entry in getAttachments()) {
            val prevSlotName = entry.value.getSlotName()
            if (entry.value.getSlotName() == "object_l" && entry.value.getBoneName() == "object_l") {
                entry.value.setSlotName("object_r")
                entry.value.setBoneName("object_r")
            } else if (entry.value.getSlotName() == "object_r" && entry.value.getBoneName() == "object_r") {
                entry.value.setSlotName("object_l")
                entry.value.setBoneName("object_l")
            } else {
                continue
            }
            val item = entry.value.getItemObject() ?: continue
            val spineObject = getSpineObject()
            spineObject.removeSkeletonFromSlot(prevSlotName)
            spineObject.attachSkeletonToSlot(entry.value.getSlotName(), entry.value.getBoneName(), entry.value.getX(),
                entry.value.getY(), entry.value.getRotation(), entry.value.getOffsetX(),
                entry.value.getOffsetY(), entry.value.getOffsetRotation(), entry.value.getScale(),
                entry.value.getDepth(), item)
        }
        // update hand transitions to mirror current hands configuration
        val rebuiltAnimations = arrayOf(getAnimationNames()[2], getAnimationNames()[1])
        for (i in 0..1) {
            rebuiltAnimations[i] = rebuiltAnimations[i].replace("left", "__tempval__").replace("right", "left").replace("__tempval__", "right")
        }
        // Set for the whole rebuild, so every replacement overlay cuts in without blending.
        reorderingItems = true
        for (i in 0..1) {
            if (carryFlags[i]) clearTrack(i + 1, 0F)
        }
        // Swaps the two flags in one expression: also stores the old left value into the right
        // slot before the right value is assigned to the left.
        carryFlags[0] = (carryFlags[1].also { carryFlags[1] = carryFlags[0] })
        for (i in 0..1) {
            if (carryFlags[i]) {
                val isRotation = isRotationCarryAnim(rebuiltAnimations[i])
                // Turn overlays play once, added to the existing track; other overlays loop.
                playAnimation(i + 1, rebuiltAnimations[i], !isRotation, false, isRotation)
            }
        }
        reorderingItems = false
    }

    /**
     * Both hand slots and both flags are cleared whichever hand held itemName; only the attachment
     * keyed by itemName is removed.
     */
    fun removeItem(itemName: String) {
        val spineObject = getSpineObject()
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        getAttachments().remove(itemName)
        carryFlags[1] = false
        carryFlags[0] = false
    }
}
