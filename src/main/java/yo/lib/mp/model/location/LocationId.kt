package yo.lib.mp.model.location

object LocationId {
    /**
     * A plain number is a GeoNames id: "2640729" gives "gn:2640729"; other ids stay as they are.
     */
    fun normalizeIdOrNull(id: String?): String? = if (id != null && id.matches(Regex("\\d+"))) "gn:$id" else id
}
