/*
 * Stand-in for Realm (io.realm), because Realm needs Android native libraries and a bytecode
 * transform. Written from the calls of this project; the data lives in memory for the process.
 */
package io.realm;

/**
 * The Realm as a migration sees it: its schema by class name. A migration runs when a path that
 * was opened before in this process is opened with a higher schema version.
 */
public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmCache cache) {
        this.schema = new RealmSchema(cache);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
