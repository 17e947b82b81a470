/*
 * Spending tiers from lowest to highest, assigned by CustomerHandler.customerTier.
 */
package com.seldaro.business.feature.customer.handler

enum class CustomerTier {
    Regular,
    Silver,
    Gold,
    Platinum,
}
