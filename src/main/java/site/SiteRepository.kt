/*
 * Reads, writes, updates and deletes Site and CBDSite objects through ObjectRepository helpers,
 * with most calls selecting rows by a "siteId" query map. Deleting a Site first removes the
 * configuration and notification-state rows that share its siteId. Fetches report through
 * completion callbacks, except getSite, which returns its result directly. The update methods hand
 * each matched object and the Realm to a caller lambda, and updateSiteConfig uses this to attach a
 * SiteConfiguration.
 */
package site

import com.beltaro.cbdTethered.models.CBDSite
import com.beltaro.common.notification.CBDNotificationState
import com.beltaro.features.device.model.ApConfiguration
import com.beltaro.features.device.model.SwitchConfiguration
import com.beltaro.features.site.model.Site
import com.beltaro.features.site.model.SiteConfiguration
import io.realm.Realm
import repository.ObjectRepository
import app.result.Result

class SiteRepository : ObjectRepository() {

    /**
     * Deletes the rows of four related types that share the siteId; no completion is passed for
     * any of these deletes. ApConfiguration goes through deleteObject, while the other three go
     * through deleteObjects.
     */
    private fun removeSiteConfigs(siteID: String) {
        val queryParams = hashMapOf<String, Any>("siteId" to siteID)
        deleteObjects(SiteConfiguration::class.java, queryParams, null)
        deleteObjects(CBDNotificationState::class.java, queryParams, null)
        deleteObject(ApConfiguration::class.java, queryParams, null)
        deleteObjects(SwitchConfiguration::class.java, queryParams, null)
    }

    fun saveCbdSite(site: CBDSite, completion: (Result<CBDSite, Exception>) -> Unit) {
        // The result arrives only through the completion, not as a return value.
        store.upsertObject(site, completion)
    }

    fun saveSite(site: Site, completion: (Result<Site, Exception>) -> Unit) {
        store.upsertObject(site, completion)
    }

    fun deleteCbdSite(siteID: String, completion: (Result<Boolean, Exception>) -> Unit) {
        val queryParams = hashMapOf<String, Any>("siteId" to siteID);
        deleteObject(CBDSite::class.java, queryParams, completion)
    }

    fun deleteSite(siteID: String, completion: (Result<Boolean, Exception>) -> Unit) {
        // The related configuration rows are removed before the Site itself, and the completion is
        // handed only to the Site delete.
        removeSiteConfigs(siteID)
        val queryParams = hashMapOf<String, Any>("siteId" to siteID);
        deleteObject(Site::class.java, queryParams, completion)
    }

    fun fetchCbdSite(siteID: String, completion: (Result<CBDSite?, Exception>) -> Unit) {
        val queryParams = hashMapOf<String, Any>("siteId" to siteID);
        findFirstAsync(CBDSite::class.java, queryParams, completion)
    }

    fun fetchCbdSites(filter: HashMap<String, Any>, completion: (Result<List<CBDSite>, Exception>) -> Unit) {
        getObjects(CBDSite::class.java, filter, 0, completion)
    }

    fun fetchSite(siteID: String, completion: (Result<Site?, Exception>) -> Unit) {
        val queryParams = hashMapOf<String, Any>("siteId" to siteID)
        // The nullable result type allows for no Site matching the siteId.
        findFirstAsync(Site::class.java, queryParams, completion)
    }

    /**
     * Synchronous counterpart of fetchSite, so the caller's thread waits for the lookup.
     */
    fun getSite(siteID: String): Site? {
        val queryParams = hashMapOf<String, Any>("siteId" to siteID)
        return findFirstSync(Site::class.java, queryParams)
    }

    fun fetchSites(filter: HashMap<String, Any>, completion: (Result<List<Site>, Exception>) -> Unit) {
        getObjects(Site::class.java, filter, 0, completion)
    }

    fun clearSites() {
        // Removes only Site rows; CBDSite and configuration rows are left in place.
        deleteAll(Site::class.java)
    }

    /**
     * Narrows the update to one siteId; passing null for the completion is allowed.
     */
    fun updateCbdSite(siteID: String,  update: (CBDSite, Realm) -> Unit,  completion: ((Result<Boolean, Exception>) -> Unit)?) {
        val queryParams = hashMapOf<String, Any>("siteId" to siteID)
        updateCbdSiteWithParams(queryParams, update, completion)
    }

    fun updateCbdSiteWithParams(queryParams: HashMap<String, Any>, update: (CBDSite, Realm) -> Unit,  completion: ((Result<Boolean, Exception>) -> Unit)?) {
        // The update lambda receives each matched CBDSite together with the Realm, so it can
        // create or link managed objects.
        updateObjects(CBDSite::class.java, queryParams, update, completion)
    }

    fun updateSite(siteID: String, update: (Site, Realm) -> Unit, completion: ((Result<Boolean, Exception>) -> Unit)?) {
        val queryParams = hashMapOf<String, Any>("siteId" to siteID);
        updateSiteWithParams(queryParams, update, completion)
    }

    fun updateSiteWithParams(queryParams: HashMap<String, Any>, update: (Site, Realm) -> Unit, completion: ((Result<Boolean, Exception>) -> Unit)?) {
        updateObjects(Site::class.java, queryParams, update, completion)
    }

    fun updateSiteConfig(siteConfig: SiteConfiguration, completion: (Result<Boolean, Exception>) -> Unit) {
        // copyToRealm turns the passed SiteConfiguration into a managed object before it is
        // assigned to the Site found by siteConfig.siteId.
        updateSite(siteConfig.siteId, { existSite, realm ->
            existSite.siteConfig = realm.copyToRealm(siteConfig)
        }, completion)
    }
}
