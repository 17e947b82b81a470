package com.seldaro.core.feature.money

import kotlinx.serialization.Serializable
import kotlin.math.roundToLong

/** An amount of money in minor units (hundredths of the currency unit). */
@Serializable
data class Money(
    val amount: Long = 0,
) {
    companion object {
        fun fromDouble(value: Double): Money = Money((value * 100).roundToLong())
    }
}
