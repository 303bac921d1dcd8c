/*
 * Models a VLAN as a Realm object that moves between three forms: React Native maps keyed
 * vlanId/networkName, switch-response JSON keyed VLANID/VLANName/VLANType/authorizationType, and
 * JSON parameter arrays. Matching compares only id and name. getUpdateDeltaSolution builds on that
 * matching to split an old and a new list into VLANs to delete and VLANs to send, keeping the
 * management VLAN out of the delete list.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

import io.realm.RealmList
import io.realm.RealmObject

import org.json.JSONArray
import org.json.JSONObject

open class VLAN() : RealmObject(), JsObjectable, ConfigMatchable {
    var vlanId: String
    var name: String
    var authorizationType: Int
    var vlanType: Int

    /**
     * Only id and name are exported, and the name goes out under the key networkName, so the type
     * fields do not survive a round trip through a JS map.
     */
    override fun toJsObjectMap(): ReadableMap {
        val jsMap = Arguments.createMap()
        jsMap.putString("vlanId", this.vlanId)
        jsMap.putString("networkName", this.name)
        return jsMap
    }

    override val stringKeyForOrderList: String
        get() = "vlanId"

    /**
     * Ignores authorizationType and vlanType, so two VLANs that differ only in type still match.
     */
    override fun matchWith(another: Any): Boolean {
        return another is VLAN && vlanId == another.vlanId && name == another.name
    }

    /**
     * Returns a fresh instance with all four fields copied, so callers can change it without
     * touching the source object.
     */
    fun deepCopy(): VLAN {
        val deepCopy = VLAN()
        deepCopy.vlanId = this.vlanId
        deepCopy.name = this.name
        deepCopy.authorizationType = this.authorizationType
        deepCopy.vlanType = this.vlanType
        return deepCopy
    }

    constructor(id: String, name: String) : this() {
        this.vlanId = id
        this.name = name
    }

    companion object {
        const val mgmtVlanId = "1"

        fun fromJsObjectMap(map: ReadableMap): VLAN {
            // The map is turned into a JSON string via Gson so that both input forms share one
            // parser.
            val json = GsonUtils.getDefaultGson().toJson(map.toHashMap())
            return fromJsObjectMap(JSONObject(json))
        }

        fun fromJsObjectMap(jsonObject: JSONObject): VLAN {
            // optString falls back to a default instead of throwing when a key is missing.
            val id = jsonObject.optString("vlanId")
            val name = jsonObject.optString("networkName")
            return VLAN(id, name)
        }

        fun buildVlanConfigsFromReadableArray(array: ReadableArray): RealmList<VLAN> {
            val vlanConfigs = RealmList<VLAN>()
            var index = 0
            val count = array.size()
            while (index < count) {
                val vlanNativeMap = array.getMap(index)
                vlanConfigs.add(fromJsObjectMap(vlanNativeMap))
                index += 1
            }
            return vlanConfigs
        }

        fun defaultVlan(): VLAN {
            return VLAN(mgmtVlanId, "vlan1")
        }

        /**
         * Returns (toDelete, toSend), built on copies so the input lists are never changed. For
         * example, old [(1,vlan1),(10,a),(20,b)] and new [(10,a),(20,c),(30,d)] give the
         * following: (10,a) matches and leaves both lists, id 1 is dropped from the deletes, and
         * (20,b) counts as modified. The result is ([], [(20,c),(30,d)]).
         */
        fun getUpdateDeltaSolution(newVlans: List<VLAN>, oldVlans: List<VLAN>): Pair<List<VLAN>, List<VLAN>> {
            val needDeleteVlans = oldVlans.map { it.deepCopy() }.toMutableList()
            val remnantNewList = newVlans.map { it.deepCopy() }.toMutableList()

            // delete the exactly identical vlan nodes.
            newVlans.forEach { newVlan ->
                if (oldVlans.any { oldItem -> oldItem.matchWith(newVlan) }) {
                    // Drops every copy that matches, not just the first, so duplicate entries all
                    // disappear.
                    needDeleteVlans.removeIf {
                        it.matchWith(newVlan)
                    }
                    remnantNewList.removeIf {
                        it.matchWith(newVlan)
                    }
                }
            }

            // exclude the mgmtVlan.
            needDeleteVlans.removeIf {
                it.vlanId == mgmtVlanId
            }

            // a vlan whose id is still present but whose name is gone is modified, not deleted.
            val modifiedSrvNeedRemove = mutableListOf<String>()
            for (needDeleteVlan in needDeleteVlans) {
                // The name check below looks across all remaining new entries, not only the one
                // sharing this id.
                if (remnantNewList.any { remanItem -> remanItem.vlanId == needDeleteVlan.vlanId }) {
                    val existName = remnantNewList.any { remanItem ->
                        remanItem.name == needDeleteVlan.name
                    }
                    if (!existName) {
                        modifiedSrvNeedRemove.add(needDeleteVlan.vlanId)
                    }
                }
            }
            // Removal happens after the loop because the list cannot be changed while it is being
            // iterated.
            modifiedSrvNeedRemove.forEach { vlanId ->
                needDeleteVlans.removeIf {
                    it.vlanId == vlanId
                }
            }
            return Pair(needDeleteVlans, remnantNewList)
        }

        fun fromSwitchResponseDic(jsonObject: JSONObject): VLAN {
            val vlanId = jsonObject.optString("VLANID")
            val vlanType = jsonObject.optString("VLANType")
            val networkName = jsonObject.optString("VLANName")
            val authType = jsonObject.optString("authorizationType")
            val vlan = VLAN(vlanId, networkName)
            if (vlanType != null && vlanType!!.length != 0)
                // parseInt throws NumberFormatException on a non-numeric value.
                vlan.vlanType = Integer.parseInt(vlanType!!)
            if (authType != null && authType!!.length != 0)
                vlan.authorizationType = Integer.parseInt(authType!!)
            return vlan
        }

        fun toJsObjectVlanArray(vlans: List<VLAN>): ReadableArray {
            val vlanSet = Arguments.createArray()
            vlans.forEach {
                vlanSet.pushMap(it.toJsObjectMap())
            }
            return vlanSet
        }

        /**
         * Uses the same vlanId/networkName keys as toJsObjectMap.
         */
        fun toParamsList(vlans: List<VLAN>): JSONArray {
            val vlanSet = JSONArray()
            vlans.forEach {
                val vlan = JSONObject()
                vlan.put("vlanId", it.vlanId)
                vlan.put("networkName", it.name)
                vlanSet.put(vlan)
            }
            return vlanSet
        }
    }

    /**
     * Runs for both constructors, since the secondary one delegates to this(). Id and name are set
     * here before the secondary constructor's body overwrites them.
     */
    init {
        this.authorizationType = AuthorizationType.Normal.rawValue
        this.vlanType = VLANType.Normal.rawValue
        this.vlanId = ""
        this.name = ""
    }
}
