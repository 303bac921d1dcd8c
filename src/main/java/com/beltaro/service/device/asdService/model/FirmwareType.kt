/*
 * Lists four firmware kinds as fixed constants; nothing else is defined.
 */
package com.beltaro.service.device.asdService.model

enum class FirmwareType {
  CbwBundle,
  CbwRoot,
  CbwMesh,
  Cbs
}
