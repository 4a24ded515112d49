// Stand-in for the landscape renderer, which these machines lack: the landscape view a creature
// lives in (its thread and landscape), the native landscape's content, and the landscape context
// with the weather and the lite flag.
package nativeland

import core.ThreadController
import rs.lib.mp.pixi.Container

class LandscapeView(private val landscape: Landscape) {
    fun getThread() = ThreadController

    fun getLandscape() = landscape
}

open class Landscape(val context: LandscapeContext)

class LandscapeViewport(context: LandscapeContext, private val nativeLandView: NativeLandView?) : Landscape(context) {
    fun getNativeLandView() = nativeLandView
}

class NativeLandView {
    private val content = Container()

    fun getContent() = content
}

class LandscapeContext(private val weather: Weather = Weather(), val flags: LandscapeFlags = LandscapeFlags()) {
    fun getWeather() = weather
}

class LandscapeFlags(private val lite: Boolean = false) {
    fun isLite() = lite
}

class Weather {
    val sky = Sky()
}

class Sky {
    val precipitation = Precipitation()
    var isOvercast = false
}

class Precipitation {
    var isPrecipitation = false
    var isSnow = false
}
