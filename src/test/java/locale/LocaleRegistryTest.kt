/*
 * Applies locales through LocaleRegistry and checks the global Translator, UnitManager and
 * TimeSettings state they change. It runs the main looper wherever a change is posted to it.
 */
package locale

import android.os.Looper
import crash.CrashReporter
import i18n.Translator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import time.TimeSettings
import units.UnitManager

@RunWith(RobolectricTestRunner::class)
class LocaleRegistryTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun findAndApplyRussian() {
        UnitManager.select("us")
        val ru = LocaleRegistry.findLocale("ru-RU")
        assertSame(ru, LocaleRegistry.findLocale("ru"))
        // An unlisted code falls back to the first locale.
        assertSame(ru, LocaleRegistry.findLocale("de"))

        LocaleRegistry.applyLocale(ru)
        assertEquals("Ошибка сети", Translator.translate("Network error"))
        // The translation is in place at once, but the unit system only switches after the main
        // looper runs.
        assertEquals("us", UnitManager.getCurrentUnitSystem().getId())
        idle()
        assertEquals("russia", UnitManager.getCurrentUnitSystem().getId())
        assertEquals("H:mm:ss", TimeSettings.getTimeFormat()!!.pattern)

        assertEquals("Екатеринбург", ru.getShotTitle("1"))
        assertEquals("Oxford", ru.getShotTitle("2"))
        assertThrows(IllegalStateException::class.java) { ru.getShotTitle("14") }
    }

    @Test
    fun localeWithoutBundleIsReportedAndChangesNothing() {
        UnitManager.select("us")
        // CrashReporter keeps its reports across tests, so the count is taken before the call and
        // compared after it.
        val reports = CrashReporter.exceptions.size
        val error = Translator.translate("Error")
        // A locale with language code xx is reported once, and neither the translation nor the
        // unit system changes, even after the looper runs.
        LocaleRegistry.applyLocale(LocaleRegistry.LocaleInfo().apply { languageCode = "xx" })
        idle()
        assertEquals(reports + 1, CrashReporter.exceptions.size)
        assertEquals(error, Translator.translate("Error"))
        assertEquals("us", UnitManager.getCurrentUnitSystem().getId())
    }
}
