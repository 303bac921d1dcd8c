/*
 * Tells a stack apart from a cluster, as used by Cluster.type.
 */
package com.beltaro.dal.deviceDriver.common.type.node

enum class ClusterType {
    STACK,
    CLUSTER
}
