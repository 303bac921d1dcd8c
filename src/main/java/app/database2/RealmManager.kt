/*
 * Builds the Realm configuration with a file name, schema version and migration, and adds an
 * encryption key from SecretKeyStore. openRealm opens whatever configuration Realm has registered
 * as default and logs its path; it does not call getDefaultConfig itself.
 */
package app.database2

import com.beltaro.MainApplication
import com.dravifen.CiscoLogger as AppLogger
import io.realm.Realm
import io.realm.RealmConfiguration

class RealmManager {

    companion object provider {

        fun getDefaultConfig(name: String = "BeltaRo.realm"): RealmConfiguration {
            val migration = RealmSchemaMigration()

            val realmConfig = RealmConfiguration.Builder()
                .name(name)
                .schemaVersion(RealmRepository.getSchemaVersion())
                .migration(migration)

            // The realm name is passed as the keystore alias and preferences name, but
            // SecretKeyStore keeps only the first name it is given.
            val keyStore = SecretKeyStore.getInstance(MainApplication.appContext, name)
            if (keyStore != null) {
                realmConfig.encryptionKey(keyStore.getOrCreateKey());
            }
            return realmConfig.build()
        }

        fun openRealm(): Realm {
            val realm = Realm.getDefaultInstance()
            AppLogger.logCore.logInfo(RealmManager::class.java.simpleName, "File path of realm is ${realm.path}")
            return realm
        }
    }
}
