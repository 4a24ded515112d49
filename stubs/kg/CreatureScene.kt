// Stand-in for the engine's creature scenes, which these machines lack: a script that plays a
// skeleton creature through its cuts in order. applyState(3) ends the current cut; the scene
// finishes after the last one. A walk cut (1) moves the actor to a grid cell at the current speed.
package kg

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineTrackEntry
import skeleton.SkeletonCreature
import spine.SpineBody
import v6.Vector2
import kotlin.math.abs

abstract class CreatureScene(private val creature: SkeletonCreature) : ActorScript(creature) {
    private val cuts = ArrayList<Pair<Int, Int>>()
    private var cutIndex = -1
    private var cutNumber = 0
    private var itemIndex = 0
    private var moveMode = "walk"
    private val bounds = FloatArray(3)
    private var grid = Grid(emptyList())
    private var baseScale: Vector2? = null
    private var currentPoint = Vector2(0f, 0f)
    private val trackEntries = arrayOfNulls<SpineTrackEntry>(3)
    private val animationNames = Array(3) { "" }
    private val attachments = LinkedHashMap<String, Attachment>()

    class Grid(private val cells: List<Cell>) {
        fun getCell(index: Int) = cells[index]
    }

    class Cell(private val position: Vector2) {
        fun getPosition() = position
    }

    protected abstract fun getWalkSpeed(): Float
    protected abstract fun getRunSpeed(): Float
    protected abstract fun getMixDuration(cur: String, next: String): Float
    protected abstract fun getRotationTransition(cur: String, next: String): String?
    abstract fun swapHands()

    open fun getAnimationTimeScale() = 1f

    protected open fun getTrackTimeScale(track: Int, name: String) = 1f

    open fun getCutName(cutNumber: Int) = "CUT_$cutNumber"

    open fun getCurrentSpeed() = if (moveMode == "run") getRunSpeed() else getWalkSpeed() * getSpeedFactor()

    /**
     * Speeds scale with the creature's size.
     */
    fun getSpeedFactor() = getBaseScale().x

    fun getMoveMode() = moveMode

    protected fun setMoveMode(mode: String) {
        moveMode = mode
    }

    protected fun addCut(cutNumber: Int, itemIndex: Int = 0) {
        cuts.add(Pair(cutNumber, itemIndex))
    }

    fun getCutNumber() = cutNumber

    fun setCutNumber(cutNumber: Int) {
        this.cutNumber = cutNumber
    }

    fun setItemIndex(itemIndex: Int) {
        this.itemIndex = itemIndex
    }

    /**
     * State 3 ends the current cut; this engine has no cuts of its own, so others end at once.
     */
    open fun applyState(cutNumber: Int, itemIndex: Int = 0) {
        if (cutNumber != 3) {
            setCutNumber(cutNumber)
            setItemIndex(itemIndex)
            return applyState(3)
        }
        if (!isRunning) return
        val next = cuts.getOrNull(++cutIndex) ?: return finish()
        applyState(next.first, next.second)
    }

    override fun doStart() {
        baseScale = Vector2(actor.scaleX, actor.scaleY)
        applyState(3)
    }

    /**
     * Scaling is the scene's own: at its end the creature gets its base scale back.
     */
    override fun doFinish() {
        baseScale?.let { setScale(it) }
    }

    override fun doTick(dt: Long) {
        if (cutNumber != 1) return
        val target = grid.getCell(itemIndex).getPosition()
        val way = getDirectionVector(currentPoint, target)
        val step = getCurrentSpeed() * dt / 1000f
        currentPoint = if (way.getLength() <= step) target else way.normalize().multiply(step).let { Vector2(currentPoint.x + it.x, currentPoint.y + it.y) }
        actor.worldX = currentPoint.x
        actor.worldZ = currentPoint.y
        if (currentPoint === target) applyState(3)
    }

    fun setBoundsWidth(width: Float) {
        bounds[0] = width
    }

    fun setBoundsDepth(depth: Float) {
        bounds[1] = depth
    }

    fun setBoundsHeight(height: Float) {
        bounds[2] = height
    }

    /**
     * Lays 3 rows of 5 cells over the bounds, from the door's depth forward, cell 2 at the door (or
     * at the creature without one).
     */
    fun setup() {
        val home = actor.parent?.getChildByNameOrNull("door") as? Actor ?: actor
        grid = Grid(List(15) { Cell(Vector2(home.worldX + (it % 5 - 2) * bounds[0] / 4, home.worldZ + it / 5 * bounds[1] / 2)) })
    }

    fun getGrid() = grid

    fun getBaseScale() = baseScale!!

    fun setScale(scale: Vector2) {
        actor.scaleX = scale.x
        actor.scaleY = scale.y
    }

    fun getCurrentPoint() = currentPoint

    fun setCurrentPoint(point: Vector2) {
        currentPoint = point
    }

    fun getDirectionVector(from: Vector2, to: Vector2) = Vector2(to.x - from.x, to.y - from.y)

    fun getDirection() = actor.direction

    fun setDirection(direction: Int) = actor.setDirection(direction)

    fun getEventDispatcher() = creature.landscapeView

    fun getContainer() = checkNotNull(actor.parent)

    fun getSpineObject() = (creature.getSkeletonBody() as SpineBody).getSpineObject()

    fun getTrackEntries() = trackEntries

    fun getAnimationNames() = animationNames

    /**
     * Plays [name] on [track] at the hooks' time scale and mix; [isDirectionReverse] mirrors the
     * body to face the actor's direction (1 is left), [addToExisting] queues it after the track's clip.
     */
    protected open fun playAnimation(track: Int, name: String, loop: Boolean = true, isDirectionReverse: Boolean = false,
        addToExisting: Boolean = false): SpineTrackEntry? {
        val spineObject = getSpineObject()
        if (isDirectionReverse) spineObject.scaleX = abs(spineObject.scaleX) * (if (getDirection() == 1) -1 else 1)
        val entry = spineObject.setAnimation(track, name, loop, addToExisting) ?: return null
        entry.timeScale = getAnimationTimeScale() * getTrackTimeScale(track, name)
        entry.mixDuration = getMixDuration(animationNames[track], name)
        animationNames[track] = name
        trackEntries[track] = entry
        return entry
    }

    fun clearTrack(track: Int, mixDuration: Float) {
        getSpineObject().state.setEmptyAnimation(track, mixDuration)
        trackEntries[track] = null
    }

    /**
     * Clears the tracks; the names of their last animations stay.
     */
    fun clearAnimations() {
        getSpineObject().state.clearTracks()
        trackEntries.fill(null)
    }

    /**
     * Plays the track on by [dt] seconds besides the body's own update; the cut ends once its
     * animation has completed.
     */
    fun updateTrack(track: Int, dt: Float) {
        val entry = trackEntries[track] ?: return
        entry.update(dt)
        if (entry.isComplete) applyState(3)
    }

    /**
     * Attaches the landscape's display object named [itemName], when there is one, to the slot.
     */
    fun addAttachment(slotName: String, boneName: String, x: Float, y: Float, rotation: Float, offsetX: Float, offsetY: Float,
        offsetRotation: Float, scale: Float, depth: Float, itemName: String) {
        val item = actor.parent?.getChildByNameOrNull(itemName)
        attachments[itemName] = Attachment(slotName, boneName, x, y, rotation, offsetX, offsetY, offsetRotation, scale, depth, item)
        item?.let { getSpineObject().attachSkeletonToSlot(slotName, boneName, x, y, rotation, offsetX, offsetY, offsetRotation, scale, depth, it) }
    }

    fun getAttachments() = attachments

    class Attachment(private var slotName: String, private var boneName: String, private val x: Float, private val y: Float,
        private val rotation: Float, private val offsetX: Float, private val offsetY: Float, private val offsetRotation: Float,
        private val scale: Float, private val depth: Float, private val item: DisplayObject?) {
        fun getSlotName() = slotName
        fun setSlotName(name: String) { slotName = name }
        fun getBoneName() = boneName
        fun setBoneName(name: String) { boneName = name }
        fun getX() = x
        fun getY() = y
        fun getRotation() = rotation
        fun getOffsetX() = offsetX
        fun getOffsetY() = offsetY
        fun getOffsetRotation() = offsetRotation
        fun getScale() = scale
        fun getDepth() = depth
        fun getItemObject() = item
    }
}
