package app.navigation

import android.speech.tts.TextToSpeech

/**
 * Init callback of the system TextToSpeech engine that RideNavigator.speak falls back to when
 * AMap's own voice does not take a prompt. Once the engine is ready it is used for later prompts,
 * and the prompt that waited for it is spoken.
 */
class TtsInitListener(private val navigator: RideNavigator) : TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        navigator.ttsFallback = true
        val text = navigator.pendingSpeech ?: return
        navigator.pendingSpeech = null
        navigator.tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "route-guidance")
    }
}
