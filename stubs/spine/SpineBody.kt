// Stand-in for the body of a skeleton creature drawn by a spine skeleton.
package spine

import rs.lib.mp.spine.SpineObject
import skeleton.SkeletonBody

class SpineBody(private val spineObject: SpineObject) : SkeletonBody(spineObject) {
    fun getSpineObject() = spineObject
}
