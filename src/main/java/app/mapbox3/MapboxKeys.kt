/*
 * Builds string keys. prefixKey("token") gives "rct.mapbox.token", and toKeyMap keeps the last
 * value given for a repeated key.
 */
package app.mapbox3

@Suppress("MemberVisibilityCanBePrivate")
fun prefixKey(name: String?) = String.format("%s.%s", "rct.mapbox", name)

fun toKeyMap(vararg values: Pair<MapboxKey, String>) = values.map {
    it.first.key to it.second
}.toMap()
