/*
 * Models the nested firmware metadata response: metadata, then products, software types, operating
 * systems and releases, where each release carries images and docs. parseFrom builds the tree from
 * JSON with the shared Gson instance and yields null on any failure. The derived properties all
 * start from firstRelease, which takes the first entry at every level. ReleaseDoc turns itself
 * into a React Native bridge map so a document can be passed to JavaScript.
 */
package com.beltaro.service.device.asdService.model

import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.FirmwareVersion
import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.gson.reflect.TypeToken

class AsdInfoResponse(val metadataTransId: String, val metadata: List<Metadata>) {
    class ImageDetail(
        val name: String, val size: String, val imageGuid: String?, val imageDescription: String?,
        val isDeleted: String, val md5: String, val sha512: String,
    ) {
        /**
         * The flag is kept as a string, and only exactly "Y" means deleted; "y", "N" or any other
         * value counts as not deleted.
         */
        val isDeletedBool: Boolean get() = this.isDeleted == "Y"
    }

    class Release(
        val version: String, val fcsDate: String, val images: List<ImageDetail>,
        val docs: List<ReleaseDoc>,
    ) {
        /**
         * Builds a new list on each access and keeps the source order. For example, images flagged
         * N, Y, N keep the first and third.
         */
        val imageDetailsWithoutDeleted: List<ImageDetail>
            get() {
                val filterImageDetails: ArrayList<ImageDetail> = arrayListOf()
                this.images.forEach {
                    if (!it.isDeletedBool) {
                        filterImageDetails.add(it)
                    }
                }
                return filterImageDetails
            }
    }

    class OperatingSystem(val releases: List<Release>)
    class SoftwareType(val operatingSystems: List<OperatingSystem>)
    class Product(val softwareTypes: List<SoftwareType>)
    class Metadata(val products: List<Product>)

    class ReleaseDoc(val name: String, val url: String) : JsObjectable {
        /**
         * The map has exactly two string keys, name and url, which the JavaScript side reads.
         */
        override fun toJsObjectMap(): ReadableMap {
            val map = Arguments.createMap()
            map.putString("name", this.name)
            map.putString("url", this.url)
            return map
        }
    }

    /**
     * Takes the first element at every level, so later products, operating systems or releases are
     * never looked at. An empty list anywhere along the chain makes the result null.
     */
    val firstRelease: Release?
        get() = this.metadata.firstOrNull()?.products?.firstOrNull()?.softwareTypes
            ?.firstOrNull()?.operatingSystems?.firstOrNull()?.releases?.firstOrNull()

    val firstReleaseDoc: ReleaseDoc?
        get() = this.firstRelease?.docs?.firstOrNull()

    /**
     * Turns the first release's version string into a FirmwareVersion through its builder. It is
     * null when there is no first release.
     */
    val lastestReleaseVersion: FirmwareVersion?
        get() = this.firstRelease?.version?.let {
            FirmwareVersion.Builder().version(it).build()
        }

    companion object {
        fun parseFrom(jsonString: String): AsdInfoResponse? {
            return try {
                val objectType = object: TypeToken<AsdInfoResponse>() {}.type
                val model: AsdInfoResponse = GsonUtils.defaultGson.fromJson(jsonString, objectType)
                return model
            } catch (exception: Exception) {
                // Any parse exception becomes null here.
                null
            }
        }
    }
}
