/*
 * Gives any Realm model a shorthand that deletes it from its Realm.
 */
package app.database

import io.realm.RealmModel
import io.realm.RealmObject

fun RealmModel.deleteRealmObject() = RealmObject.deleteFromRealm(this)
