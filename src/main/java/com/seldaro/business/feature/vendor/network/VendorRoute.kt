/*
 * Holds path constants for vendor endpoints: a base path plus action suffixes.
 */
package com.seldaro.business.feature.vendor.network

object VendorRoute {
    const val api = "/api/gathering/vendor"
    const val create = "/create"
    const val update = "/update"
    const val delete = "/delete"
    const val retrieve = "/retrieve"
    const val byGathering = "/gathering"
}
