package dog

import dogactor.DogScript
import skeleton.SkeletonCreature

/**
 * Comes out of the dog house, walks to the cell of [kind], looks to one side and goes back in.
 */
class ActionScene(behavior: DogBehavior, creature: SkeletonCreature, val kind: Int) : HomeCreatureScene(behavior, creature) {
    init {
        addCut(1005)
        addCut(1, kind)
        addCut(1006, kind % 2)
        addCut(1004)
    }
}

/**
 * Runs out across the grid and back in. Without [chasedIsReady] it starts only while a dog beside
 * it is already in state 3; otherwise it declines, and chaseActor asks the chased dog for state 3.
 */
class ChaseScene(behavior: DogBehavior, creature: SkeletonCreature, private val chasedIsReady: Boolean = false) :
    HomeCreatureScene(behavior, creature) {
    init {
        setMoveMode("run")
        addCut(1005)
        addCut(1, 0)
        addCut(1, 14)
        addCut(1004)
    }

    override fun doStart() {
        val chasedDogReady = getContainer().children.any { ((it as? SkeletonCreature)?.getScript() as? DogScript)?.state == 3 }
        if (chasedIsReady || chasedDogReady) super.doStart() else cancel()
    }
}

class LookAroundScene(behavior: DogBehavior, creature: SkeletonCreature) : HomeCreatureScene(behavior, creature) {
    init {
        addCut(1005)
        addCut(1006, 0)
        addCut(1006, 1)
        addCut(1004)
    }
}

/**
 * Stretches and goes in to sleep, first turning to the chicken when it is close.
 */
class SleepScene(behavior: DogBehavior, creature: SkeletonCreature, chickenIsClose: Boolean) : HomeCreatureScene(behavior, creature) {
    init {
        addCut(1005)
        if (chickenIsClose) addCut(1006, 0)
        addCut(1007)
        addCut(1004)
    }
}

class BarkScene(behavior: DogBehavior, creature: SkeletonCreature) : HomeCreatureScene(behavior, creature) {
    init {
        addCut(1005)
        addCut(1, 7)
        addCut(1006, 0)
        addCut(1004)
    }
}

class SniffScene(behavior: DogBehavior, creature: SkeletonCreature) : HomeCreatureScene(behavior, creature) {
    init {
        addCut(1005)
        addCut(1, 10)
        addCut(1, 11)
        addCut(1004)
    }
}

/**
 * Plays in the naked skin at the cell of [kind] and puts the default skin back on.
 */
class PlayScene(behavior: DogBehavior, creature: SkeletonCreature, kind: Int) : HomeCreatureScene(behavior, creature) {
    init {
        addCut(1003)
        addCut(1005)
        addCut(1, kind * 6)
        addCut(1006, kind % 2)
        addCut(1002)
        addCut(1004)
    }
}
