/*
 * Task lifecycle: start resets the state and calls doStart, and the subclass ends the task with
 * done, errorFinish or cancel, which all lead into finish. Finish runs doFinish, then the single
 * callback, then the signal listeners, in that order. The TaskEvent it sends carries the task and
 * has the type "finish".
 */
package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

class TaskEvent(val task: Task) : Event("finish")

/**
 * Runs from [start] until [done], [errorFinish] or [cancel]; it finishes once, and then
 * [onFinishSignal] tells its listeners. A finished task may be started again with [retry].
 */
open class Task {
    var name: String? = null
    var manual = false
    private val constructionTrace = Throwable()
    /**
     * Where the task was made; the trace is taken at construction and made text only when asked.
     */
    val constructionStack: String
        get() = constructionTrace.stackTraceToString()

    var error: RsError? = null
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    /**
     * A cancelled task does not count as a success even when it has no error.
     */
    val isSuccess: Boolean
        get() = isFinished && !isCancelled && error == null

    var progressCurrent = 0
        private set
    var progressTotal = 0
        private set
    val onProgressSignal = Signal<Task>()
    val onFinishSignal = Signal<TaskEvent>()
    private var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null

    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinishCallbackFun = callback
    }

    fun start() {
        // Starting a running task throws IllegalStateException; a finished task may be started
        // again, and its error is cleared.
        check(!isRunning) { "Task already running: $this" }
        isRunning = true
        isFinished = false
        isCancelled = false
        error = null
        doStart()
    }

    fun retry(manual: Boolean) {
        check(!isRunning) { "Task already running: $this" }
        // Unlike start, retry leaves error as it is; the default doRetry clears it before it calls
        // doStart.
        this.manual = manual
        isRunning = true
        isFinished = false
        isCancelled = false
        doRetry(manual)
    }

    fun progress(current: Int, total: Int) {
        progressCurrent = current
        progressTotal = total
        onProgressSignal.dispatch(this)
    }

    fun done() {
        finish()
    }

    fun errorFinish(e: RsError) {
        // Once the task has finished, later errors are dropped, so the first one stays in error.
        if (isFinished) return
        error = e
        finish()
    }

    fun cancel() {
        if (isFinished) return
        isCancelled = true
        finish()
    }

    private fun finish() {
        // A second done after errorFinish returns here, so no listener hears the finish twice.
        if (isFinished) return
        isRunning = false
        isFinished = true
        val e = TaskEvent(this)
        doFinish(e)
        onFinishCallbackFun?.invoke(e)
        onFinishSignal.dispatch(e)
    }

    protected open fun doStart() {
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    protected open fun doRetry(manual: Boolean) {
        error = null
        doStart()
    }
}
