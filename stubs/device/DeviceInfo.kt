// Stand-in for the device information service, which these machines lack: it answers from the
// values a caller sets (by default a phone with a 1920 px tall screen).
package device

object DeviceInfo {
    @JvmField
    var phone = true
    @JvmField
    var tablet = false
    @JvmField
    var desktop = false
    @JvmField
    var screenHeight = 1920

    fun isPhone() = phone

    fun isTablet() = tablet

    fun isDesktop() = desktop

    fun getScreenHeight() = screenHeight
}
