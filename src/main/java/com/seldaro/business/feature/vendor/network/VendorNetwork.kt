package com.seldaro.business.feature.vendor.network

import com.seldaro.core.network.rest.BaseNetwork

// Network class of the vendor routes (VendorRoute); registered in businessModule.
class VendorNetwork : BaseNetwork()
