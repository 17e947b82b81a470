/*
 * A signed-in app user: name, contact details with dial code, and job type id and name.
 */
package com.seldaro.core.feature.auth.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class SeldaroUser(
    val name: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val emailId: String = "",
    val jobTypeId: String = "",
    val jobTypeName: String = "",
) : BaseEntity()
