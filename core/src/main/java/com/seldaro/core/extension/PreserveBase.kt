package com.seldaro.core.extension

import com.seldaro.core.model.BaseEntity

/** Copies the base-entity fields, which `copy()` drops, from [original] onto [copy]. */
fun <T : BaseEntity> preserveBase(copy: T, original: T): T {
    copy.id = original.id
    return copy
}

/** Copies the base-entity fields of [original] onto this copy, as they are. */
fun <T : BaseEntity> T.preserveBaseExact(original: T): T = preserveBase(this, original)
