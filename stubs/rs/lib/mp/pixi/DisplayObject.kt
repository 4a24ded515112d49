// Stand-in for the renderer's display tree, which these machines lack: objects keep the name,
// visibility, colour, alpha and scale that the code sets, and containers hold their children.
package rs.lib.mp.pixi

open class DisplayObject {
    var name: String? = null
    var isVisible = true
    var alpha = 1f
    var scaleX = 1f
    var scaleY = 1f
    var parent: Container? = null
        internal set
    private var color = 0xffffff

    fun setColor(color: Int) {
        this.color = color
    }

    fun getColor() = color

    /**
     * Called when the object is added to a container.
     */
    protected open fun doAdded() {
    }

    internal fun added(parent: Container) {
        this.parent = parent
        doAdded()
    }
}

open class Container : DisplayObject() {
    val children = ArrayList<DisplayObject>()

    fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        children.add(child)
        child.added(this)
    }

    fun removeChild(child: DisplayObject) {
        if (children.remove(child)) child.parent = null
    }

    fun getChildByNameOrNull(name: String): DisplayObject? = children.firstOrNull { it.name == name }
}
