/*
 * A mutable firmware image descriptor whose string fields all default to empty. The image type is
 * judged only by regex checks on imageName. asdDownloadLinkParams copies the identity fields into
 * a fresh request object on each access.
 */
package com.beltaro.service.device.asdService.model

import request.AsdDownloadLinkParams

class FirmwareImage {
    var imageGuid = ""
    var pid = ""
    var vid = ""
    var serialNo = ""
    var mdfid = ""
    var transId = ""

    var imageName = ""
    var imageSize = ""
    var imageDescription = ""

    /**
     * matches needs the whole name to fit, so the name must end in ".bin", case-sensitively. For
     * example, "fw.BIN" is rejected.
     */
    val isCBSImage: Boolean
        get() = Regex("^.*\\.bin$").matches(imageName)

    val isCBSLanguageImage: Boolean
        get() = Regex("^.*\\.lang$").matches(imageName)
    val asdDownloadLinkParams: AsdDownloadLinkParams
        get() {
            val params = AsdDownloadLinkParams()
            params.setPid(pid)
            params.setVid(vid)
            params.setSerialNo(serialNo)
            params.setMdfid(mdfid)
            params.setTransId(transId)
            params.setImageGuid(imageGuid)
            return params
        }

    /**
     * The full match is case-sensitive, so "cbw.zip" and "CBW1.zip.tmp" are both rejected.
     */
    val isCBWBundleZipImage: Boolean
        /**
         * Bundle zip images are named CBW*.zip.
         */
        get() = Regex("CBW.*\\.zip").matches(imageName)

    /**
     * Mesh names also start with ap1g5, so they are excluded here. For example, "ap1g5-capwap.img"
     * counts as mesh, not master.
     */
    val isCBWMasterImage: Boolean
        get() = Regex("^ap1g5.*").matches(imageName) && !this.isCBWMeshImage

    /**
     * The dot after ap1g5 matches any single character, so both "ap1g5-capwap" and "ap1g5_capwap"
     * names qualify.
     */
    val isCBWMeshImage: Boolean
        get() = Regex("^ap1g5.capwap.*").matches(imageName)
}
