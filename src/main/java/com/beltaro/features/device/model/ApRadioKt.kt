package com.beltaro.features.device.model
