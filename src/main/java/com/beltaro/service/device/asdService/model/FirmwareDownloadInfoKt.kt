/*
 * Adds a list check for whether any entry allows a cloud download.
 */
@file:JvmName("FirmwareDownloadInfoKt")

package com.beltaro.service.device.asdService.model

fun List<FirmwareDownloadInfo>.hasCloudUrl(): Boolean = this.any { it.canDownloadFromCloudUrl }
