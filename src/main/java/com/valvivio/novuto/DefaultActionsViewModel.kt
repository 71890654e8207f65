package com.valvivio.novuto

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * The activity-wide view model MainActivity hands to [MainContainerScreen] as its home view model.
 * The screen reads nothing from it yet, so it holds no state.
 */
@HiltViewModel
class DefaultActionsViewModel @Inject constructor() : ViewModel()
