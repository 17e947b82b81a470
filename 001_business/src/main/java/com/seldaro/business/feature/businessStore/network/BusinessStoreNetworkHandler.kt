package com.seldaro.business.feature.businessStore.network

private const val SUCCESS = "SUCCESS"
