package com.seldaro.business.feature.business.network

private const val SUCCESS = "SUCCESS"
