/*
 * Plays a raw app resource as notification or background audio through one shared static
 * MediaPlayer, first getting rid of any earlier player. playNotifyVoice builds the resource Uri
 * and checks a remote flow-control flag. With the flag off, it creates the player synchronously
 * with MediaPlayer.create. With it on, it stores a new player in the static field and prepares it
 * through ThreadUtil2, starting it only if it is still the current player when the callback runs.
 * startPlaying then picks one of four modes: a single start, built-in looping, or a completion
 * listener that restarts at once or after a configured interval.
 */
package com.melvetor.bg.base.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import app.config6.AppContext;

import com.melvetor.bg.helper.config.bizconfig.LocationReportConfig;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.concurrent.atomic.AtomicBoolean;

import app.thread.ThreadUtil2;

public class AudioUtil2 {
    /**
     * The single current player. Delayed and completion callbacks read this field again when they
     * run, so after a replacement they act on the newer player, or do nothing if it is null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Set true by startPlayer after an interval pause and by the zero-interval looping branch, and
     * false on release and during interval pauses; other starts leave it unchanged.
     */
    public static boolean playing;

    private interface PrepareCallback {
        void onPrepared(boolean prepared);
    }

    /**
     * The shared AtomicBoolean carries the prepare outcome from the prepareDataSource task to the
     * notifyPrepared task. The player is captured from the static field here, so it must already
     * hold the new player.
     */
    private void prepareAsync(final Uri uri, final PrepareCallback callback) {
        final AtomicBoolean result = new AtomicBoolean(false);
        final MediaPlayer player = mediaPlayer;
        ThreadUtil2.executeWithCallback(() -> prepareDataSource(player, uri, result), () -> notifyPrepared(callback, result));
    }

    /**
     * Clears the static field at once so a new player can be stored right away. Release takes the
     * same lock as prepareDataSource, so it waits for any prepare still running on that player.
     */
    private void releasePlayerAsync() {
        Log.i("GPSORBIT_AudioUtil", "destroyPlayerV2");
        final MediaPlayer player = mediaPlayer;
        if (player != null) {
            ThreadUtil2.execute(() -> releasePlayer(player));
            playing = false;
            mediaPlayer = null;
        }
    }

    /**
     * The name is not checked here; an unknown resource only shows up when the player tries to
     * load the Uri.
     */
    public static Uri buildRawResourceUri(Context context, String res) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + res);
    }

    private static void notifyPrepared(PrepareCallback callback, AtomicBoolean result) {
        callback.onPrepared(result.get());
    }

    /**
     * Used when interval is 0 and noStopLoopModel is 1. The restart is posted with zero delay
     * instead of being run inside the listener, and playing is left as it is.
     */
    private static void onCompleteRestart(final LocationReportConfig reportConfig, MediaPlayer player) {
        if (reportConfig.getBgMusicConfig().logPlay) {
            Log.i("GPSORBIT_AudioUtil", "audio complete");
        }
        ThreadUtil2.postDelayed(() -> startPlayerAgain(reportConfig), 0L);
    }

    /**
     * Default zero-interval looping mode: restarts the current static player directly inside the
     * completion callback. A start failure is only logged, so playback stops there.
     */
    private static void onCompleteStart(LocationReportConfig reportConfig, MediaPlayer player) {
        if (reportConfig.getBgMusicConfig().logPlay) {
            Log.i("GPSORBIT_AudioUtil", "audio complete");
        }
        MediaPlayer current = mediaPlayer;
        if (current != null) {
            try {
                current.start();
            } catch (Throwable throwable) {
                Log.e("GPSORBIT_AudioUtil", "media start exception:" + throwable.toString());
            }
        }
    }

    /**
     * Used when interval is above 0. The config value is in seconds: with interval 5, startPlayer
     * runs 5000 ms after each completion, and playing stays false during the gap.
     */
    private static void onCompleteWithInterval(final LocationReportConfig reportConfig, MediaPlayer player) {
        playing = false;
        if (reportConfig.getBgMusicConfig().logPlay) {
            Log.i("GPSORBIT_AudioUtil", "audio complete");
        }
        ThreadUtil2.postDelayed(() -> startPlayer(reportConfig), reportConfig.getBgMusicConfig().interval * 1000L);
    }

    /**
     * On failure the player stays in the static field unstarted until the next play or destroy
     * replaces it.
     */
    private void onPrepareResult(boolean looping, LocationReportConfig reportConfig, boolean prepared) {
        if (!prepared) {
            Log.e("GPSORBIT_AudioUtil", "playRingtoneV2 prepare player error happened");
            return;
        }
        Log.i("GPSORBIT_AudioUtil", "playRingtoneV2 prepare player done");
        startPlaying(looping, reportConfig);
        Log.i("GPSORBIT_AudioUtil", "playRingtoneV2 success");
    }

    /**
     * prepare() blocks, which is why this runs off the caller's thread. It works on the player
     * that prepareAsync took from the static field, so the new player must be stored first.
     */
    private static void prepareDataSource(MediaPlayer player, Uri uri, AtomicBoolean result) {
        // Any Throwable leaves result false, so the callback always receives a definite outcome.
        synchronized (player) {
            try {
                player.setAudioAttributes(new AudioAttributes.Builder().build());
                player.setDataSource(AppContext.getContext(), uri);
                player.prepare();
                result.set(true);
                Log.i("GPSORBIT_AudioUtil", "setDataSourceInSubThread done");
            } catch (Throwable throwable) {
                result.set(false);
                Log.e("GPSORBIT_AudioUtil", "mediaPlayer prepare exception:" + throwable);
            }
        }
    }

    private static void releasePlayer(MediaPlayer player) {
        synchronized (player) {
            player.release();
        }
        Log.i("GPSORBIT_AudioUtil", "destroyPlayerV2 done");
    }

    /**
     * Both this method and startPlayerAgain read the field at run time, so a player destroyed
     * during the delay is skipped. Only this one sets playing after a successful start.
     */
    private static void startPlayer(LocationReportConfig reportConfig) {
        if (reportConfig.getBgMusicConfig().logPlay) {
            Log.i("GPSORBIT_AudioUtil", "audio really start");
        }
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            try {
                player.start();
                playing = true;
            } catch (Throwable throwable) {
                Log.e("GPSORBIT_AudioUtil", "media start exception:" + throwable.toString());
            }
        }
    }

    private static void startPlayerAgain(LocationReportConfig reportConfig) {
        if (reportConfig.getBgMusicConfig().logPlay) {
            Log.i("GPSORBIT_AudioUtil", "audio really start");
        }
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            try {
                player.start();
            } catch (Throwable throwable) {
                Log.e("GPSORBIT_AudioUtil", "media start exception:" + throwable.toString());
            }
        }
    }

    /**
     * Decision path: with enable off, setLooping(looping) and start. With enable on but not
     * looping, one start. With enable on and looping: interval above 0 uses the delayed listener.
     * Otherwise, noStopLoopModel 1 uses the posted restart, 2 uses built-in looping, and any other
     * value uses a direct restart. Example: enable true, looping true, interval 0, model 2 sets
     * playing true, sets looping, then starts. Only IllegalStateException is caught here.
     */
    private void startPlaying(boolean looping, LocationReportConfig reportConfig) {
        try {
            if (reportConfig.getBgMusicConfig().enable) {
                if (looping) {
                    if (reportConfig.getBgMusicConfig().interval > 0) {
                        Log.i("GPSORBIT_AudioUtil", "play with handler and interval :" + reportConfig.getBgMusicConfig().interval);
                        mediaPlayer.setOnCompletionListener(player -> onCompleteWithInterval(reportConfig, player));
                    } else {
                        playing = true;
                        if (reportConfig.getBgMusicConfig().noStopLoopModel == 1) {
                            Log.i("GPSORBIT_AudioUtil", "play with handler and interval :0");
                            mediaPlayer.setOnCompletionListener(player -> onCompleteRestart(reportConfig, player));
                        } else if (reportConfig.getBgMusicConfig().noStopLoopModel == 2) {
                            Log.i("GPSORBIT_AudioUtil", "play with loop");
                            mediaPlayer.setLooping(true);
                        } else {
                            Log.i("GPSORBIT_AudioUtil", "play with onComplete");
                            mediaPlayer.setOnCompletionListener(player -> onCompleteStart(reportConfig, player));
                        }
                    }
                    mediaPlayer.start();
                } else {
                    mediaPlayer.start();
                }
            } else {
                Log.i("GPSORBIT_AudioUtil", "play audio with old source and looping " + looping);
                mediaPlayer.setLooping(looping);
                mediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            Log.e("GPSORBIT_AudioUtil", "start failed: %s", e.toString());
        }
    }

    /**
     * MediaPlayer.create returns a player that is already prepared, or null on failure; even a
     * null result is stored in the static field.
     */
    private void playRingtone(Uri uri, boolean looping, LocationReportConfig reportConfig) {
        destroyPlayer();
        MediaPlayer player = MediaPlayer.create(AppContext.getContext(), uri);
        mediaPlayer = player;
        if (uri != null && player != null) {
            startPlaying(looping, reportConfig);
            Log.i("GPSORBIT_AudioUtil", "playRingtone success");
            return;
        }
        Log.e("GPSORBIT_AudioUtil", "playRingtone failed,ringtone null,soundOfNotification=%s,ringtone=%s", uri, player);
    }

    private void playRingtoneAsync(Uri uri, boolean looping, LocationReportConfig reportConfig) {
        // A null Uri returns before the old player is released, so any current sound keeps
        // playing.
        if (uri == null) {
            Log.e("GPSORBIT_AudioUtil", "playRingtoneV2 failed,soundOfNotification null");
            return;
        }
        releasePlayerAsync();
        // Must be assigned before prepareAsync, because prepareAsync takes the player from this field.
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        prepareAsync(uri, prepared -> {
            // If another play or a destroy replaced the field while this player was preparing, its
            // result is ignored.
            if (mediaPlayer == player) {
                onPrepareResult(looping, reportConfig, prepared);
            }
        });
    }

    /**
     * Read again on every call, so if the flag changes between calls, play and destroy can take
     * different paths.
     */
    private boolean useSubThreadPrepare() {
        return ModuleApi.get(RemoteConfigApi.class).isFlowControl("mediaPrepareInSubThread", false);
    }

    /**
     * Synchronous path: the field is cleared and the player released in finally, so a failing stop
     * still releases it; the outer catch then logs the failure.
     */
    public void destroyPlayer() {
        if (useSubThreadPrepare()) {
            releasePlayerAsync();
            return;
        }
        Log.i("GPSORBIT_AudioUtil", "destroyPlayer");
        try {
            MediaPlayer player = mediaPlayer;
            if (player != null) {
                playing = false;
                try {
                    player.stop();
                } finally {
                    mediaPlayer = null;
                    player.release();
                }
            }
        } catch (Exception e) {
            Log.printErrorStackTrace("GPSORBIT_AudioUtil", "destroyPlayer: player is not initialized", e);
        }
    }

    public void playNotifyVoice(boolean ignored, String resName, boolean looping, LocationReportConfig reportConfig) {
        Context context = AppContext.getContext();
        // Failures from building the Uri or starting playback are logged, not thrown, to the
        // caller.
        try {
            Uri uri = buildRawResourceUri(context, resName);
            if (useSubThreadPrepare()) {
                playRingtoneAsync(uri, looping, reportConfig);
            } else {
                playRingtone(uri, looping, reportConfig);
            }
        } catch (Exception e) {
            Log.printErrorStackTrace("GPSORBIT_AudioUtil", "playNotifyVoice failed", e);
        }
    }

    public void playNotifyVoiceIfValid(boolean ignored, String resName, boolean looping, LocationReportConfig reportConfig) {
        // A null or empty name does nothing at all, not even stopping the current sound.
        if (resName == null || resName.isEmpty()) {
            return;
        }
        playNotifyVoice(ignored, resName, looping, reportConfig);
    }
}
