package com.beltaro.service.device.actionPerformer.networkConfig
