/*
 * Loads a bundled JSON asset once, on first access, into a map from pid to a pair of mdfid and
 * swtid, and answers lookups by pid prefix. Rows missing any of the three fields are skipped. If
 * the asset cannot be read, the map stays empty and every lookup returns null.
 */
package com.beltaro.service.device.asdService.util

import app.util.AssetReader
import com.beltaro.MainApplication
import com.beltaro.common.utility.json.GsonUtils
import com.google.gson.reflect.TypeToken

object AsdLookupTable {
  private val lazyLookupTable by lazy { loadLookupTable() }

  val lookupTable: Map<String, Pair<String, String>>
    get() = lazyLookupTable

  private fun loadLookupTable(): Map<String, Pair<String, String>> {
    val map = mutableMapOf<String, Pair<String, String>>()
    AssetReader.readAssetText(MainApplication.appContext,
      "AsdLookupTable.json")?.let {
      val type = object : TypeToken<List<Map<String, String?>>>() {}.type
      val table: List<Map<String, String?>> = GsonUtils.getDefaultGson().fromJson(it, type)
      table.forEach {
        val pid = it["pid"]
        val swtid= it["swtid"]
        val mdfid= it["mdfid"]
        if (pid==null || swtid == null || mdfid == null) return@forEach
        // The pair order is (mdfid, swtid). A repeated pid keeps the later row's values.
        map[pid] = Pair(mdfid, swtid)
      }
    }
    return map
  }

  fun findByPid(pid: String): Pair<String, String>? {
    // Keys are tried in insertion order and the first key that prefixes pid wins. For example,
    // with keys "AB" then "ABC", both match "ABC-1", but the "AB" entry is returned.
    lookupTable.keys.forEach {
      if (pid.startsWith(it)) {
        return Pair(lookupTable[it]!!.first, lookupTable[it]!!.second)
      }
    }
    return null
  }
}
