package app.selnefen

/**
 * The scope a conflict belongs to: the whole site, or one VLAN (value = the VLAN id).
 */
sealed class ConflictGroup(val value: String) {
    object Global : ConflictGroup("global")

    class VlanScope(vlanId: String) : ConflictGroup(vlanId)
}
