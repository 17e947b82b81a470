package com.seldaro.core.feature.attendance.model

import com.seldaro.core.model.BaseEntity
import kotlinx.serialization.Serializable

@Serializable
data class Shift(
    val businessId: String = "",
    val name: String = "",
    /** ISO weekdays the shift works, comma separated: 1 = Monday .. 7 = Sunday, e.g. "1,2,3,4,5". */
    val workingDays: String = "",
) : BaseEntity()
