/*
 * Runs a SkeletonCreature named dog with DogBehavior and its scenes under Robolectric, and reads
 * the Spine track state to see which clips play. Every creature is placed at worldZ 457 in a
 * LandscapeView's native land content, and a creature named door sits next to the dog. The run
 * helper ticks the dog in 50 ms steps and runs the main looper after each step. The tests cover
 * idle and scene cycles, chicken and lite-mode choices, rain clips, pausing, chasing another dog,
 * the home out and home in path, and carried items with skins.
 */
package dog

import android.os.Looper.getMainLooper
import dogactor.DogScript
import nativeland.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import script.DelayScript
import skeleton.SkeletonCreature
import spine.SpineBody

@RunWith(RobolectricTestRunner::class)
class DogTest {
    private val context = LandscapeContext()
    private val land = NativeLandView()
    private val view = LandscapeView(LandscapeViewport(context, land))
    private val door = creature("door")
    private val dog = creature("dog")
    private val spine = spineOf(dog)

    /**
     * Returns the Spine object behind the creature's SpineBody; tests read its state, slots, skin,
     * alpha and scale.
     */
    private fun spineOf(c: SkeletonCreature) = (c.getSkeletonBody() as SpineBody).getSpineObject()

    /**
     * Loads "<name>.skel" and adds the creature to the view's native land content. The chicken
     * test shows the dog's choices see creatures added this way.
     */
    private fun creature(name: String, view: LandscapeView = this.view) =
        SkeletonCreature(view, SpineBody(SpineObject("$name.skel"))).also {
            it.name = name
            it.worldZ = 457f
            (view.getLandscape() as LandscapeViewport).getNativeLandView()!!.getContent().addChild(it)
        }

    // Ticks the dog, noting each new track-0 clip ("<": reversed).
    private fun run(ms: Int, trace: MutableList<String> = ArrayList(), until: () -> Boolean = { false }): MutableList<String> {
        // The loop takes 50 ms steps, so run(19_950) makes 399 ticks. A clip is recorded only when
        // it differs from the last entry, so a repeated clip appears once.
        for (t in 0 until ms step 50) {
            dog.tick(50)
            shadowOf(getMainLooper()).idle()
            spine.state.getCurrent(0)?.let { (it.animationName + if (it.reverse) "<" else "").let { n -> if (trace.lastOrNull() != n) trace.add(n) } }
            // until is checked after every tick, so a run can end before its full time.
            if (until()) break
        }
        return trace
    }

    @Test
    fun behaviorAlternatesIdleDelaysAndScenes() {
        val behavior = DogBehavior(dog)
        dog.runScript(behavior)
        // Just under 20 s keeps the behavior idle, and within the next 20 s it must start a
        // HomeCreatureScene.
        run(19_950)
        assertTrue(behavior.isIdle)
        run(20_050) { !behavior.isIdle }
        val scene = behavior.subScript
        assertTrue(scene is HomeCreatureScene && scene.isRunning)
        // The scene ends within a minute, leaving the behavior idle and the dog hidden at alpha 0.
        run(60_000) { behavior.isIdle }
        assertTrue(behavior.isIdle && !scene!!.isRunning && spine.alpha == 0f)
    }

    @Test
    fun chickenLiteModeRainAndPause() {
        val behavior = DogBehavior(dog)
        dog.runScript(behavior)
        // Two hundred choices sample the action kinds. Kind 6 shows up only once a creature named
        // chicken exists.
        fun kinds() = List(200) { behavior.chooseNextAction(); (behavior.subScript as? ActionScene)?.kind }
        assertFalse(6 in kinds())
        val chicken = creature("chicken")
        assertTrue(6 in kinds())
        behavior.scheduleIdle()
        behavior.startAction()
        assertEquals(6, (behavior.subScript as ActionScene).kind)

        // This context is built with LandscapeFlags(true). A chicken is present there, yet kind 6
        // never comes up.
        val liteView = LandscapeView(LandscapeViewport(LandscapeContext(flags = LandscapeFlags(true)), NativeLandView()))
        creature("chicken", liteView)
        val lite = DogBehavior(creature("dog", liteView))
        lite.start()
        assertFalse(6 in List(200) { lite.chooseNextAction(); (lite.subScript as? ActionScene)?.kind })

        // Under an overcast, precipitating sky, two barks give the sad home_out clip and the plain
        // one, in either order.
        context.getWeather().sky.apply { isOvercast = true; precipitation.isPrecipitation = true }
        val clips = List(2) { behavior.startBark(); spine.state.getCurrent(0)!!.animationName }
        assertEquals(setOf("home_out/homeout_sad", "home_out/home_out"), clips.toSet())

        // While paused, the behavior is not idle, and neither sniff nor chase replaces the bark
        // subscript. The next choice is a DelayScript.
        behavior.setPaused(true)
        assertFalse(behavior.isIdle)
        val bark = behavior.subScript
        behavior.startSniff()
        behavior.chaseActor(chicken)
        assertSame(bark, behavior.subScript)
        behavior.chooseNextAction()
        assertTrue(behavior.subScript is DelayScript)
    }

    @Test
    fun chaseAsksTheChasedDogOnce() {
        val behavior = DogBehavior(dog)
        dog.runScript(behavior)
        val other = creature("other")
        val otherScript = DogScript(other).also { other.runScript(it) }
        // Chasing first waits in a DelayScript. After the looper runs, the other dog's script is
        // in state 3 and a ChaseScene runs. A second chase call keeps the running scene.
        behavior.chaseActor(other)
        assertTrue(behavior.subScript is DelayScript)
        shadowOf(getMainLooper()).idle()
        assertEquals(3, otherScript.state)
        assertTrue(behavior.subScript is ChaseScene && behavior.subScript!!.isRunning)
        behavior.chaseActor(other)
        assertTrue(behavior.subScript is ChaseScene && behavior.subScript!!.isRunning)
        // "scene" is renamed "direct" so that either home_in variant matches the same list.
        assertEquals(listOf("home_out/homeout_happy", "rotation/rotation", "run/run", "home_in/direct"), run(60_000) { behavior.isIdle }.map { it.replace("scene", "direct") })
    }

    @Test
    fun sceneComesOutTurnsWalksAndGoesHome() {
        // Scene 0 is started directly. The door plays its open_home_out clip and the dog begins at
        // alpha 0.
        val scene = ActionScene(DogBehavior(dog), dog, 0)
        dog.runScript(scene)
        val homeOut = spine.state.getCurrent(0)!!
        assertEquals("open_home_out", spineOf(door).state.getCurrent(0)!!.animationName)
        assertEquals(0f, spine.alpha)
        run(1000)
        // After one second the dog is above half alpha and at worldZ 455 instead of 457.
        assertTrue(spine.alpha > 0.5f && dog.worldZ == 455f)
        val trace = run(60_000) { spine.state.getCurrent(0)!!.animationName!!.startsWith("home_in/") }
        // 300 ms after home_in starts, the dog is scaled below 1 and is still right of x -25.
        run(300, trace)
        assertTrue(dog.scaleX < 1 && dog.worldX > -25f)
        run(5000, trace) { !scene.isRunning }
        // The home_out entry stopped at about 2.4 s of track time, within 0.07.
        assertEquals(2.4f, homeOut.trackTime, 0.07f)
        assertEquals(listOf("home_out/home_out", "rotation/rotation", "rotation/rotation<", "walk/walk", "home_in/direct"),
            trace.map { it.replace("scene", "direct") })
        // The Spine object ends mirrored with scaleX -1, hidden, with the creature's own scale
        // back at 1.
        assertEquals(-1f, spine.scaleX)
        assertTrue(!scene.isRunning && spine.alpha == 0f && dog.scaleX == 1f)
    }

    @Test
    fun sceneHomeInShrinksToNothingAndNoFurther() {
        val scene = ActionScene(DogBehavior(dog), dog, 0)
        dog.runScript(scene)
        // State 1004 with 0 is expected to bring up a home_in clip within two seconds.
        scene.applyState(1004, 0)
        run(2000) { spine.state.getCurrent(0)!!.animationName!!.startsWith("home_in") }
        // home in again until the scene variant, with its 3 s window, comes up
        while (spine.state.getCurrent(0)!!.animationName != "home_in/scene") scene.applyState(1004, 0)
        var least = 1f
        // The lowest scaleX seen while the cut number is still 1004 must not drop below 0. The cut
        // number then becomes 1.
        run(5000) { least = minOf(least, dog.scaleX); scene.getCutNumber() != 1004 }
        assertEquals(1, scene.getCutNumber())
        assertTrue("$least", least >= 0f)
    }

    @Test
    fun skinsCarriedItemsTurnsMixesAndTimeScales() {
        val ball = DisplayObject().apply { name = "ball" }
        land.getContent().addChild(ball)
        val behavior = DogBehavior(dog)
        val scene = PlayScene(behavior, dog, 1)
        // The ball is registered for hand 0 before the scene starts. Starting the scene puts it in
        // slot object_l and plays the left-hand carry on track 1.
        scene.addCarriedItem(0, "ball", 1f, 2f)
        dog.runScript(scene)
        // While carrying, the skeleton shows a naked_ skin. When the scene ends, the skin is the
        // behavior's variant again.
        assertTrue(spine.skeleton.shownSkin!!.startsWith("naked_"))
        assertSame(ball, spine.slots["object_l"])
        assertEquals("separated_walk/hand_carry_left", spine.state.getCurrent(1)!!.animationName)
        run(3000) { spine.state.getCurrent(0)!!.animationName == "rotation/rotation" }
        // The rotation plays at time scale 1.3 with a matching hand rotation on track 1. The
        // diagonal walk then mixes in over 0.3 s.
        assertEquals(1.3f, spine.state.getCurrent(0)!!.timeScale)
        assertEquals("separated_rotation/hand_carry_left_to_right", spine.state.getCurrent(1)!!.animationName)
        run(3000) { spine.state.getCurrent(0)!!.animationName == "walk/diagonal_walk_45" }
        assertEquals(0.3f, spine.state.getCurrent(0)!!.mixDuration)
        // Swapping hands moves the ball to object_r, plays the right-hand carry on track 2 with no
        // mix, and clears track 1.
        scene.swapHands()
        assertSame(ball, spine.slots["object_r"])
        assertEquals("separated_walk_45/hand_carry_right", spine.state.getCurrent(2)!!.animationName)
        assertEquals(0f, spine.state.getCurrent(2)!!.mixDuration)
        assertNull(spine.state.getCurrent(1))
        // Removing the ball empties the slots and attachments, and by the scene's end track 2 is
        // clear.
        scene.removeItem("ball")
        assertTrue(spine.slots.isEmpty() && scene.getAttachments().isEmpty())
        val trace = run(60_000) { !scene.isRunning }
        assertEquals(behavior.variant, spine.skeleton.shownSkin)
        assertTrue("rotation/rotation_45<" in trace)
        assertNull(spine.state.getCurrent(2))
    }
}
