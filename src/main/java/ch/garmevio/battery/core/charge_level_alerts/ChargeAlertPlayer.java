/*
 * Delivers one battery-level alert by sound, speech, vibration and toast, chosen from Settings and
 * the ringer mode. The constructor fixes the level and a volume derived from the alert-volume
 * setting. alert() then picks the channels: playChargeSound plays a chime, and initTts starts a
 * TextToSpeech engine. The engine's onInit callback either speaks the level or falls back to
 * playLevelSound, and doneListener shuts the engine after the utterance. tts, ttsParams and
 * ttsBundle are shared by initTts, the init callback and speak, so speech only runs through
 * initTts.
 */
package ch.garmevio.battery.core.charge_level_alerts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.content.ContextCompat;

import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.common.tools.RandomToken;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Class that alerts battery charge notification
 */
public class ChargeAlertPlayer {
    private Context         context;
    private int             level;                      // alert level
    private float           volume;

    private TextToSpeech    tts;                        // speaks the level message
    /**
     * Speech options for the pre-Lollipop speak overload; ttsBundle holds the stream and volume
     * for later versions.
     */
    private HashMap< String, String > ttsParams = new HashMap<>();
    private Bundle          ttsBundle = new Bundle();

    /**
     * Runs once the engine is ready and checks the default locale before speaking. A failed init
     * or an unsupported language shuts the engine down and plays the recorded level clip in place
     * of speech.
     */
    private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                boolean isGoogle = "com.google.android.tts".equals(tts.getDefaultEngine());
                int res = tts.isLanguageAvailable(Locale.getDefault());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    && (("ru".equalsIgnoreCase(Locale.getDefault().getLanguage()) || "cs".equalsIgnoreCase(Locale.getDefault().getLanguage())) && isGoogle)) {
                    // Before Android 7.0 Russian and Czech are treated as unsupported by the Google TTS engine
                    res = TextToSpeech.LANG_NOT_SUPPORTED;
                }
                // Only these three availability results allow speech; every other result takes the
                // fallback clip.
                if (res == TextToSpeech.LANG_COUNTRY_AVAILABLE
                    || res == TextToSpeech.LANG_AVAILABLE
                    || res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                    try {
                        tts.setLanguage(Locale.getDefault());
                        tts.setOnUtteranceProgressListener(doneListener);
                        // Exceptions from setting the language or speaking are swallowed, and no
                        // fallback clip is played then.
                        speak(level, TextToSpeech.QUEUE_ADD);
                    } catch (Exception e) {
                    }
                } else {
                    tts.shutdown();
                    playLevelSound(level);
                }
            } else {
                tts.shutdown();
                playLevelSound(level);
            }
        }
    };

    // shuts the engine down once the level message has been spoken
    private UtteranceProgressListener doneListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            tts.shutdown();
        }

        @Override
        public void onError(String utteranceId) {
            tts.shutdown();
        }
    };

    public ChargeAlertPlayer(Context context, int currentLevel) {
        this.context = context;
        this.level = currentLevel;
        this.volume = computeVolume(context);
    }

    /**
     * Levels of 10 or below alert even during a call. Higher levels are skipped while
     * Tools.isInCall reports a call.
     */
    private boolean isAlertAllowed() {
        return level <= 10 || !Tools.isInCall(context);
    }

    private void playChargeSound() {
        MediaPlayer player = new MediaPlayer();
        try {
            // A null stored URI falls back to the bundled charge_alert raw resource, addressed
            // through an android.resource URI.
            String soundUri = Settings.getAlertSoundUri(context);
            if (soundUri == null) {
                soundUri = "android.resource://" + context.getPackageName() + "/" + R.raw.charge_alert;
            }
            // URIs containing "external" need READ_EXTERNAL_STORAGE. Without that grant the player
            // is released and nothing plays.
            if (soundUri.matches(".*?external.*") &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                player.release();
                return;
            }
            player.setOnSeekCompleteListener(mp -> {
                mp.stop();
            });
            // The player releases itself when playback completes. On IOException the catch
            // releases it instead.
            player.setOnCompletionListener(mp -> mp.release());
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.setVolume(volume, volume);
            player.setDataSource(context, Uri.parse(soundUri));
            player.prepare();
            player.start();
        } catch (IOException e) {
            player.release();
        }
    }

    private void announceLevel() {
        // Shows the level as a toast by putting it into the #1 placeholder of voice_text_default,
        // the same text speak uses.
        Tools.showShortToast(context.getString(R.string.voice_text_default).replace("#1", "" + level));
    }

    private void vibrate() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(1000);
        }
    }

    private void initTts() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the options go in a string map, so stream and volume become text.
            // The utterance id is set here so that doneListener gets callbacks; later versions
            // pass the id with each speak call.
            ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + AudioManager.STREAM_NOTIFICATION);
            ttsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, new DecimalFormat("#.####").format(volume));
            ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, RandomToken.nextToken());
        } else {
            ttsBundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_NOTIFICATION);
            ttsBundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        }

        tts = new TextToSpeech(context, initListener);
    }

    /**
     * Maps the user's volume step onto a logarithmic gain from 0 to 1. With a maximum of 10, step
     * 5 gives 1 - log(5)/log(10) ≈ 0.30, and step 0 gives 1 - 1 = 0. The top step is set to 1
     * directly because its formula would need log(0).
     */
    private float computeVolume(Context context) {
        int maxVolume = Settings.getMaxVolume();
        int userVolume = Settings.getAlertVolume(context);

        float result = 0;
        if (userVolume == maxVolume) {
            result = 1;
        } else {
            result = 1 - (float) (Math.log(maxVolume - userVolume) / Math.log(maxVolume));
        }

        return result;
    }

    private void playLevelSound(int level) {
        // Looks up a raw resource named charge_level_ plus the level, for example charge_level_20.
        // getIdentifier returns 0 when none exists, and then nothing plays.
        int soundId = context.getResources().getIdentifier("charge_level_" + level, "raw", context.getPackageName());
        if (soundId != 0) {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                player.setVolume(volume, volume);
                player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId));
                player.prepare();
                player.start();
            } catch (IOException e) {
            }
        }
    }

    /**
     * queueMode only selects the text: QUEUE_ADD gives the default text with the level, or the
     * full-charge text at 100. The engine itself is always called with QUEUE_FLUSH, which drops
     * anything still queued.
     */
    private void speak(int level, int queueMode) {
        String text = null;
        if (level != 100 && queueMode == TextToSpeech.QUEUE_ADD) {
            text = context.getString(R.string.voice_text_default).replace("#1", "" + level);
        } else if (level == 100 && queueMode == TextToSpeech.QUEUE_ADD) {
            text = context.getString(R.string.voice_text_full);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams);
        } else {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, ttsBundle, RandomToken.nextToken());
        }
    }

    /**
     * In vibrate mode the level is toasted, a notice says that sound or voice was suppressed, and
     * vibration runs if enabled. Silent mode does the same without vibrating. In normal mode the
     * chime and vibration follow their settings, and the level is spoken when voice is on and
     * toasted otherwise. A null AudioManager skips everything.
     */
    public void alert() {
        boolean allowed = isAlertAllowed();
        boolean isAlertBySound = allowed && Settings.isAlertBySound(context);
        boolean isAlertByVoice = allowed && Settings.isAlertByVoice(context);
        boolean isAlertByVibration = allowed && Settings.isAlertByVibration(context);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                announceLevel();
                if (isAlertBySound || isAlertByVoice) {
                    Tools.showShortToast(context.getString(R.string.alert_sound_suppressed));
                }
                if (isAlertByVibration) {
                    vibrate();
                }
                break;
            case AudioManager.RINGER_MODE_SILENT:
                announceLevel();
                if (isAlertBySound || isAlertByVoice) {
                    Tools.showShortToast(context.getString(R.string.alert_sound_suppressed));
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (isAlertBySound) {
                    playChargeSound();
                }
                if (isAlertByVoice) {
                    initTts();
                } else {
                    announceLevel();
                }
                if (isAlertByVibration) {
                    vibrate();
                }
                break;
            }

        }
    }

    /**
     * Plays only the chime. It ignores the in-call check and the voice and vibration settings, and
     * shows the suppressed notice in silent or vibrate mode.
     */
    public void alertSoundOnly() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean isAlertBySound = Settings.isAlertBySound(context);
        if (isAlertBySound && audioManager != null) {
            switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                playChargeSound();
                break;
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                Tools.showShortToast(context.getString(R.string.alert_sound_suppressed));
                break;
            }
        }
    }
}
