/*
 * Immutable record of cluster or stack membership, in which every field defaults to null except
 * unit, which defaults to zero.
 */
package com.beltaro.dal.deviceDriver.common.type.node

import com.beltaro.dal.deviceDriver.common.type.JoinState

class Cluster(
    val type: ClusterType? = null,
    val role: StackRoleType? = null,
    val joinState: JoinState? = null,
    val unit: Int = 0,
    val children: List<String>? = null,
    val parent: String? = null
)
