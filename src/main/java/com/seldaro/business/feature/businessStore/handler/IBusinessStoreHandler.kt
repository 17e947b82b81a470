/*
 * Declares the one member a business-store handler must expose: its repository.
 */
package com.seldaro.business.feature.businessStore.handler

import com.seldaro.business.feature.businessStore.repository.IBusinessStoreRepository

interface IBusinessStoreHandler {
    val repository: IBusinessStoreRepository
}
