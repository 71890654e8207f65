package ride

import android.media.AudioAttributes
import app.ride2.ConnectionType
import app.ride2.NavigationAudioAttributes

/** The calibration screens' name for the voice channel enum. */
typealias VoiceChannel = ConnectionType

/** Calibration voices use the same attributes as ride prompts. */
val voiceAudioAttributes: AudioAttributes get() = NavigationAudioAttributes.attributes
