package unnamed

/** The setting that turns off the Samsung (Tizen) TV app offer. */
object TizenSettings {
    fun isDisabled(): Boolean = DozeSettings.getPreferences(AppUtils.getApplication()).getBoolean("pref_tizen_disabled", false)
}
