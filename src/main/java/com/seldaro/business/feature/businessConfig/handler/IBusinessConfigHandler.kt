/*
 * Contract of BusinessConfigHandler: one suspend call that loads and selects configuration.
 */
package com.seldaro.business.feature.businessConfig.handler

interface IBusinessConfigHandler {
    suspend fun fetchConfig()
}
