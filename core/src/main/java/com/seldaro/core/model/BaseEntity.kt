package com.seldaro.core.model

import kotlinx.serialization.Serializable

/**
 * Base of the stored and transferred entities. The id lives outside the data-class constructor, so a
 * `copy()` drops it; `preserveBase` carries it over.
 */
@Serializable
abstract class BaseEntity {
    var id: String = ""
}
