package rs.lib.mp.task

/**
 * Starts the children that [doInit] adds and finishes when all of them have; the first child
 * error becomes its error.
 */
open class CompositeTask : Task() {
    private val children = ArrayList<Task>()
    private var started = false

    fun add(task: Task?) {
        if (task == null) return
        children.add(task)
        task.onFinishSignal.add { checkChildren() }
        if (started && !task.isRunning && !task.isFinished) task.start()
    }

    protected open fun doInit() {
    }

    override fun doStart() {
        started = false
        children.clear()
        doInit()
        started = true
        children.toList().forEach { if (!it.isRunning && !it.isFinished) it.start() }
        checkChildren()
    }

    private fun checkChildren() {
        if (!started || isFinished) return
        val failed = children.firstOrNull { it.error != null }
        if (failed != null) {
            errorFinish(failed.error!!)
        } else if (children.all { it.isFinished }) {
            done()
        }
    }
}
