/*
 * Adds nothing to AppViewModel: its scope, loading flag and decoder.
 */
package com.seldaro.business.feature.attendance.viewModel

import com.seldaro.core.app.AppViewModel

class ShiftViewModel : AppViewModel()
