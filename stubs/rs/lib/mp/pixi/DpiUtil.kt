// Stand-in for the renderer's dpi helper, which these machines lack: the scale of a dpi against
// the 160 dpi baseline.
package rs.lib.mp.pixi

object DpiUtil {
    fun getScale(dpi: Int) = dpi / 160f
}
