package com.elvaren.kb

import android.inputmethodservice.InputMethodService

/** The app's own keyboard; MainActivity compares its name with the enabled and default ones. */
class KbInputMethodService : InputMethodService()
