// Stand-in for the script engine of the landscape's creatures, which these machines lack: a
// script runs from start() until it finishes or is cancelled, is advanced by tick(), and runs
// one sub-script at a time.
package script

open class Script {
    interface FinishCallback {
        fun onFinish(s: Script)
    }

    var isRunning = false
        private set
    var isCancelled = false
        private set
    var isPaused = false
        private set
    var subScript: Script? = null
        private set
    var onFinishCallback: FinishCallback? = null

    fun start() {
        isRunning = true
        isCancelled = false
        doStart()
    }

    fun cancel() {
        if (!isRunning) return
        isCancelled = true
        finish()
    }

    fun finish() {
        if (!isRunning) return
        isRunning = false
        subScript?.let {
            it.onFinishCallback = null
            it.cancel()
        }
        doFinish()
        onFinishCallback?.onFinish(this)
    }

    fun pause() {
        isPaused = true
        subScript?.pause()
        doPause()
    }

    fun resume() {
        isPaused = false
        subScript?.resume()
        doResume()
    }

    open fun tick(dt: Long) {
        if (!isRunning || isPaused) return
        doTick(dt)
        subScript?.tick(dt)
    }

    /**
     * Cancels the running sub-script without calling its callback, then starts [script].
     */
    fun runSubScript(script: Script, callback: FinishCallback? = null) {
        subScript?.let {
            it.onFinishCallback = null
            it.cancel()
        }
        subScript = script
        script.onFinishCallback = callback
        script.start()
    }

    protected open fun doStart() {
    }

    protected open fun doFinish() {
    }

    protected open fun doPause() {
    }

    protected open fun doResume() {
    }

    protected open fun doTick(dt: Long) {
    }
}

/**
 * Finishes once [delay] ms of ticks have passed.
 */
class DelayScript(private val delay: Long) : Script() {
    private var left = 0L

    override fun doStart() {
        left = delay
    }

    override fun doTick(dt: Long) {
        left -= dt
        if (left <= 0) finish()
    }
}
