/*
 * Base lifecycle for wizard steps. start() sets running before onStart runs; stop() runs onStop,
 * clears running and fires the internal stop signal. finish() stops the step and then fires
 * finishSignal.
 */
package app.horizon

import rs.lib.mp.event.Signal

abstract class WizardStep() {

    lateinit var host: WizardHost

    /**
     * Stays true from just before onStart until just after onStop, so asynchronous subclass
     * callbacks can check it.
     */
    var running = false
        private set

    private val myStopSignal = Signal<Any?>()

    /**
     * Step finished. The new step should be performed.
     */
    val finishSignal = Signal<Any?>()

    var interactive = true

    var skippable = true

    var retained = true

    fun start() {

        // Starting twice, or stopping a step that is not running, throws an Error.
        if (this.running) throw Error("Already running")

        this.running = true

        onStart()
    }

    fun stop() {

        if (!this.running) throw Error("Not running")

        onStop()

        this.running = false

        this.myStopSignal.dispatch(null)
    }

    fun finish() {
        // Because finish goes through stop, calling it on a stopped step throws before
        // finishSignal is sent.
        stop()

        finishSignal.dispatch(null)
    }

    protected abstract fun onStart()

    protected abstract fun onStop()
}
