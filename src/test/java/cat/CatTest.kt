/*
 * Exercises Cat with one shared CreatureContext and no Robolectric. The first test covers names,
 * starting position, palette colours on the Profile and SitUp armatures, random colours, and a tap
 * while a non-browse script runs. The second follows a browsing cat through its walk, a turn, a
 * pose change and a new walk, then checks the tap's speed burst. The third covers the browse
 * bound, a paused and resumed walk, and a disposed cat ignoring tick.
 */
package cat

import actor.CreatureContext
import core.Directions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import script.DelayScript

class CatTest {
    private val context = CreatureContext()

    /**
     * Returns the armature the switcher shows now; its name is the pose the loops below watch.
     */
    private fun pose(cat: Cat) = cat.getArmatureSwitcher().getCurrentArmature()!!

    /**
     * The bounds lie far beyond any reachable x, so only the script's own choices end a walk. The
     * script is started on the cat before it is returned.
     */
    private fun browse(cat: Cat) = CatBrowseScript(cat).also {
        it.minX = -1e7f
        it.maxX = 1e7f
        cat.runScript(it)
    }

    @Test
    fun catIsNamedPlacedColouredTappedAndTicked() {
        val landscape = Container()
        val cat = Cat(context)
        val other = Cat(context)
        assertNotEquals(cat.name, other.name)
        for (c in listOf(cat, other)) {
            landscape.addChild(c)
            // Each cat added to a container starts with world x and y in the range 0 until 10.
            assertTrue(c.worldX >= 0 && c.worldX < 10 && c.worldY >= 0 && c.worldY < 10)
        }

        cat.getBody().setPalette(CatBody.secondIndex)
        cat.getArmatureSwitcher().selectArmature("Profile")
        val leg = pose(cat).getSlot("L43").getDisplay() as Container
        val stripe = leg.getChildByNameOrNull("stripe")!!
        assertEquals(0x8a8a8a, leg.getChildByNameOrNull("body")!!.getColor())
        assertTrue(stripe.isVisible)
        assertEquals(0x707070, stripe.getColor())
        // The profile display is mirrored in x, with scaleX -1.
        assertEquals(-1f, pose(cat).getDisplay().scaleX)

        other.getBody().setPalette(CatBody.fifthIndex)
        other.getArmatureSwitcher().selectArmature("Profile")
        val head = pose(other).getSlot("Head").getDisplay() as Container
        assertEquals(0x303030, head.getChildByNameOrNull("body")!!.getColor())
        assertFalse(head.getChildByNameOrNull("stripe")!!.isVisible)
        other.getArmatureSwitcher().selectArmature("SitUp")
        assertEquals(0x303030, (pose(other).getSlot("body").getDisplay() as DisplayObject).getColor())
        assertFalse(pose(other).getSlot("stripe").isVisible())
        assertEquals(-1f, pose(other).getDisplay().scaleX)

        val colors = HashSet<Int>()
        repeat(200) {
            val c = Cat(context)
            c.randomizeColor()
            c.getArmatureSwitcher().selectArmature("SitDown")
            colors.add((pose(c).getSlot("body").getDisplay() as DisplayObject).getColor())
        }
        // Two hundred random cats are expected to show exactly these five SitDown body colours,
        // with none missing and none extra.
        assertEquals(setOf(0xd59a56, 0x8a8a8a, 0xdddddd, 0xeeeeee, 0x303030), colors)

        // Not a browse script: the tap still gets its reaction, without the speed burst.
        var reactions = 0
        cat.onTapReaction.add { reactions++ }
        val delay = DelayScript(150)
        cat.runScript(delay)
        // DelayScript is not a browse script, so the tap only dispatches onTapReaction and the
        // speed stays 0.
        cat.tap(InteractionEvent())
        assertEquals(1, reactions)
        assertEquals(0f, cat.getSpeed())
        cat.tick(100)
        cat.tick(100)
        // Two ticks of 100 advance the animation to 200 and outlast the 150 ms delay, so the delay
        // script has ended.
        assertEquals(200f, pose(cat).animationTime)
        assertFalse(delay.isRunning)
    }

    @Test
    fun browsingWalksWandersSitsTurnsAndWalksAgain() {
        val cat = Cat(context)
        cat.vectorScale = 2f
        Container().addChild(cat)
        val x0 = cat.worldX
        // The first walk lasts at least ten ticks of 100 and ends within a thousand. Any target
        // speed set meanwhile stays between 0.04 and 0.24.
        browse(cat)
        var ticks = 0
        while (pose(cat).name == "Profile") {
            cat.tick(100)
            assertTrue(++ticks < 1000)
            if (!cat.targetSpeed.isNaN()) assertTrue(cat.targetSpeed in 0.04f..0.24f)
        }
        assertTrue(ticks >= 10)
        // The cat has moved to a smaller x and ends the walk at 0.04, the low end of that range.
        assertTrue(cat.worldX < x0)
        assertEquals(0.04f, cat.getSpeed(), 1e-6f)

        var turned = false
        var switched = false
        var walked = false
        // Ticks until three things have happened: the cat turned while out of Profile, switched
        // from one non-Profile pose to another, and walked in Profile again.
        while (!(turned && switched && walked)) {
            val before = pose(cat).name
            val direction = cat.direction
            cat.tick(100)
            assertTrue(++ticks < 200000)
            val now = pose(cat).name
            if (now == "Profile") walked = true
            else if (before != "Profile" && now != before) switched = true
            if (now != "Profile" && cat.direction != direction) turned = true
        }

        while (pose(cat).name == "Profile") {
            cat.tick(100)
            assertTrue(++ticks < 300000)
        }
        // The loop above stops once the cat leaves Profile. A tap then puts it back in Profile at
        // 0.24, the top of the range.
        cat.tap(InteractionEvent())
        assertEquals("Profile", pose(cat).name)
        assertEquals(0.24f, cat.getSpeed(), 1e-6f)
    }

    @Test
    fun boundsFinishPauseIdlesAndDisposedCatSkipsTick() {
        val cat = Cat(context)
        cat.setDirection(Directions.RIGHT)
        val script = browse(cat)
        // The cat faces right and maxX is 3, so the script stops only after the cat has passed x
        // 3.
        script.maxX = 3f
        var ticks = 0
        while (script.isRunning) {
            cat.tick(100)
            assertTrue(++ticks < 1000)
        }
        assertTrue(cat.worldX > 3f)

        val paused = Cat(context)
        val walk = browse(paused)
        paused.tick(100)
        // Pausing and resuming mid-walk leaves the cat in Profile through ten thousand further
        // ticks.
        walk.pause()
        walk.resume()
        repeat(10000) {
            paused.tick(100)
            assertEquals("Profile", pose(paused).name)
        }

        paused.targetSpeed = 1f
        val speed = paused.getSpeed()
        val time = pose(paused).animationTime
        // After dispose, tick changes neither speed nor animation time, even though a new target
        // speed was set.
        paused.dispose()
        paused.tick(100)
        assertEquals(speed, paused.getSpeed())
        assertEquals(time, pose(paused).animationTime)
    }
}
