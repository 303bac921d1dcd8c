package com.beltaro.service.device

import com.beltaro.features.site.model.Site

import io.realm.Realm

internal class SiteConfigUpdater(private val jobFinishSuccess: Boolean) : (Site, Realm) -> Unit {
    /**
     * With jobFinishSuccess false, the site is left as it was.
     */
    override fun invoke(existSite: Site, realm: Realm) {
        // if the job finished successfully, mark the site's device config completed and clear its last switch-only config
        if (jobFinishSuccess) {
            existSite.deviceConfigCompleted = true
            // A null siteConfig or an already empty value is left untouched.
            if (existSite.siteConfig?.lastSwitchOnlyConfig?.isNotEmpty() == true) {
                existSite.siteConfig?.lastSwitchOnlyConfig = ""
            }
        }
    }
}
