/*
 * Defines the "ui" branch of the options tree: a hud node with three child nodes for the
 * inspector, the location search keyboard and the landscape organizer. Each node reads and writes
 * only its own JSON keys, and OptionsNode walks the children by name, so the JSON nests as
 * ui.hud.inspector and so on. Observable properties invalidate the options only when a value
 * actually changes, and not while JSON is being read.
 */
package yo.lib.mp.model.options

import device.DeviceInfo
import device.ScreenInfo
import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.DpiUtil
import yo.lib.mp.model.YoModel

/**
 * User interface options
 */
object UiOptions : OptionsNode("ui") {
    @JvmField
    val hud = Hud

    /**
     * Registration makes readJson and writeJson visit hud under the "hud" key; a node that is not
     * added here is never read or saved.
     */
    init {
        addChild(hud)
    }

    object Hud : OptionsNode("hud") {
        const val VISIBLE = true
        /**
         * This value lives in YoModel.settings rather than in a field, and the setter invalidates
         * on every assignment, even when the value is unchanged.
         */
        var isVisible: Boolean
            get() = YoModel.settings.getBoolean("ui.hud.visible", VISIBLE)
            set(value) {
                YoModel.settings.setBoolean("ui.hud.visible", value)
                invalidate()
            }

        @JvmField
        val inspector = Inspector
        @JvmField
        val locationSearchController = LocationSearchController
        @JvmField
        val landscapeOrganizer = LandscapeOrganizer

        init {
            addChild(inspector)
            addChild(locationSearchController)
            addChild(landscapeOrganizer)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // do not write visible field because it is saved into settings (see readJson)
        }

        override fun doReadJson(json: JsonObject?) {
            if (JsonUtil.has(json,  "visible")) {
                // 'visible' is kept in settings, it is taken from json only when json still has it
                isVisible = JsonUtil.getBoolean(json, "visible", VISIBLE)
            }
        }

        object Inspector : OptionsNode("inspector") {
            var isVisible by Delegates.observable(isVisibleByDefault()) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }
            var isPageChanged by Delegates.observable(false) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }

            private fun isTallPhone(): Boolean {
                if (!DeviceInfo.isPhone()) return false
                // Example: with a scale of 2 the height is 542; on a 1400-pixel screen the ratio
                // is about 0.39, so the phone counts as tall, while a 1100-pixel screen gives
                // about 0.49 and does not.
                val height = (271 * DpiUtil.getScale(ScreenInfo.getDpi())).toInt()
                val ratio = height.toFloat() / DeviceInfo.getScreenHeight()
                return ratio < 0.45f
            }

            /**
             * This is evaluated for the initial value and again as the fallback whenever the JSON
             * lacks "visible", so the default follows the current device.
             */
            private fun isVisibleByDefault() = isTallPhone() || DeviceInfo.isTablet() || DeviceInfo.isDesktop()

            override fun doReadJson(json: JsonObject?) {
                isVisible = JsonUtil.getBoolean(json, "visible", isVisibleByDefault())
                isPageChanged = JsonUtil.getBoolean(json, "pageChanged", false)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonUtil.setBoolean(parent, "visible", isVisible)
                JsonUtil.setBooleanWithDefault(parent, "pageChanged", isPageChanged, false)
            }
        }

        /**
         * hud.locationSearchController options
         */
        object LocationSearchController : OptionsNode("locationSearchController") {
            const val KEYBOARD_VISIBLE = true

            var isKeyboardVisible by Delegates.observable(KEYBOARD_VISIBLE) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonUtil.setBooleanWithDefault(parent, "keyboardVisible", isKeyboardVisible, KEYBOARD_VISIBLE)
            }

            override fun doReadJson(json: JsonObject?) {
                isKeyboardVisible = JsonUtil.getBoolean(json, "keyboardVisible", KEYBOARD_VISIBLE)
            }
        }

        /**
         * hud.landscapeOrganizer options
         */
        object LandscapeOrganizer : OptionsNode("landscapeOrganizer") {
            /**
             * The value is stored under the JSON key "lastGeoLocationId", which differs from the
             * property name; read and write both use that key, so renaming only one side would
             * break the round trip.
             */
            var lastGeoLocationCityId: String? by Delegates.observable<String?>(null) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonUtil.setString(parent, "lastGeoLocationId", lastGeoLocationCityId)
            }

            override fun doReadJson(json: JsonObject?) {
                lastGeoLocationCityId = JsonUtil.getString(json, "lastGeoLocationId")
            }
        }
    }
}
