// Stand-in for the screen information service, which these machines lack: it answers the dpi a
// caller sets (by default 320).
package device

object ScreenInfo {
    @JvmField
    var dpi = 320

    fun getDpi() = dpi
}
