/*
 * Plays one audio file through one of two native backends, chosen once per instance by an A/B flag
 * read in the constructor: a NewFilePlayer, or a FileMixer driven on track 0. The constructor
 * first loads the native libraries; if that fails no backend is created and every method returns
 * early, with getters giving 0, init giving -1 and setPlayRatio giving true. Callers init with a
 * file path, then use start, play, pause, seek and stop. Backend callbacks arrive through the
 * AudioPlayerEvents and IAEAudioFilePlayerEven methods and are forwarded to the listener in even_,
 * which only the one-argument constructor sets.
 */
package xmg.mobilebase.audioenginesdk.fileplayer;

import log.Logger;

import se.NewFilePlayer;
import se.FileMixer;
import se.AudioPlayerEvents;

import xmg.mobilebase.audioenginesdk.AudioEngineAPI;
import xmg.mobilebase.media_core_api.AbTestCenter;

public class AEAudioFilePlayer implements AudioPlayerEvents, IAEAudioFilePlayerEven {
    private static String TAG = "audio_engine_aep";
    private NewFilePlayer filePlayerNew;
    private FileMixer audioFileMixer_;
    /**
     * Receives forwarded start, finish and error events; it stays null after the no-argument
     * constructor, so forwarding then does nothing.
     */
    private IAEAudioFilePlayerEven even_;
    /**
     * Fixed at construction; it decides which backend field is non-null for every later call.
     */
    private boolean mIsABUseNewFilePlayer;
    /**
     * False leaves both backend fields null, which is why each public method checks it before
     * touching a backend.
     */
    private boolean isSoLoad_;

    public AEAudioFilePlayer() {
        // The flag defaults to false, so without an A/B value the FileMixer path is used.
        this.mIsABUseNewFilePlayer = AbTestCenter.getInstance().getBoolean("ab_js_audio_using_new_file_player", false);
        this.isSoLoad_ = false;
        this.isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
        if (!this.isSoLoad_) {
            return;
        }

        if (this.mIsABUseNewFilePlayer) {
            // The player gets this object as its event sink, but even_ stays null here, so its
            // events are dropped.
            this.filePlayerNew = new NewFilePlayer(this);
        } else {
            // Built without a listener, unlike the mixer in the one-argument constructor.
            this.audioFileMixer_ = new FileMixer();
            this.even_ = null;
        }

    }

    public long getCurrentPosition() {
        if (!this.isSoLoad_) {
            return 0L;
        } else if (this.mIsABUseNewFilePlayer) {
            return this.filePlayerNew.getCurrentPosition();
        } else {
            // Track index 0 is the only mixer track used here; every mixer call in this class
            // passes it.
            long position = this.audioFileMixer_.getCurrentPosition();
            Logger.i(TAG, "curPosi:" + position);
            return position;
        }
    }

    public long getDuration() {
        if (!this.isSoLoad_) {
            return 0L;
        } else if (this.mIsABUseNewFilePlayer) {
            long duration = this.filePlayerNew.getDuration();
            Logger.i(TAG, "duration:" + duration);
            return duration;
        } else {
            long duration = this.audioFileMixer_.getDuration(0);
            Logger.i(TAG, "duration:" + duration);
            return duration;
        }
    }

    /**
     * Returns -1 when the libraries are not loaded, the mixer init fails or the init is
     * interrupted, and 0 otherwise.
     */
    public int initWithFilePath(String filePath, boolean bloop) {
        if (!this.isSoLoad_) {
            return -1;
        } else {
            Logger.i(TAG, "filepath:" + filePath + ",loop:" + bloop);
            if (this.mIsABUseNewFilePlayer) {
                try {
                    // An interrupted init is logged, the interrupt status is kept and -1 is returned.
                    this.filePlayerNew.init(filePath, bloop);
                } catch (InterruptedException e) {
                    Logger.d(TAG, e.getMessage());
                    Thread.currentThread().interrupt();
                    return -1;
                }
            } else {
                // This overload always passes false for the soft-decoder argument.
                int istatus = this.audioFileMixer_.init(filePath, 0, bloop, false);
                // prepare runs before the status check, so it is called even when init reports a
                // nonzero status.
                this.audioFileMixer_.prepare(0);
                if (istatus != 0) {
                    if (this.even_ != null) {
                        // Mixer statuses are negated before forwarding, e.g. an init status of -2
                        // reaches the listener as onAudioError(2).
                        this.even_.onAudioError(istatus * -1);
                    }

                    return -1;
                }
            }

            return 0;
        }
    }

    public void onAudioError(int status) {
        if (this.even_ != null) {
            this.even_.onAudioError(status);
        }

    }

    public void onAudioFinished() {
        if (this.even_ != null) {
            this.even_.onAudioFinished();
        }

    }

    public void onAudioMixError() {
        if (this.even_ != null) {
            // Mix errors carry no code, so they are forwarded as onAudioError with the fixed value
            // -6.
            this.even_.onAudioError(-6);
        }

    }

    /**
     * Mixer finish and start events map onto the same listener callbacks as the plain player
     * events.
     */
    public void onAudioMixFinished() {
        if (this.even_ != null) {
            this.even_.onAudioFinished();
        }

    }

    public void onAudioMixStart() {
        if (this.even_ != null) {
            this.even_.onAudioStart();
        }

    }

    public void onAudioStart() {
        if (this.even_ != null) {
            this.even_.onAudioStart();
        }

    }

    public void pause() {
        if (this.isSoLoad_) {
            Logger.i(TAG, "pause");
            if (this.mIsABUseNewFilePlayer) {
                this.filePlayerNew.pause();
            } else {
                this.audioFileMixer_.pause();
            }

        }
    }

    public void play() {
        if (this.isSoLoad_) {
            Logger.i(TAG, "play");
            if (this.mIsABUseNewFilePlayer) {
                this.filePlayerNew.play();
            } else {
                this.audioFileMixer_.play();
            }

        }
    }

    /**
     * Like the other controls, this method does nothing unless isSoLoad_ is set.
     */
    public void seekTo(long p) {
        if (!this.isSoLoad_) {
            return;
        }
        Logger.i(TAG, "seek to:" + p);
        if (this.mIsABUseNewFilePlayer) {
            this.filePlayerNew.seekTo(p);
        } else {
            this.audioFileMixer_.seekTo(0, p);
        }

    }

    public boolean setPlayRatio(float ps) {
        if (!this.isSoLoad_) {
            // Returns true whether or not the libraries loaded, and the backend's own outcome is
            // not checked.
            return true;
        }
        Logger.i(TAG, "ration:" + ps);
        if (this.mIsABUseNewFilePlayer) {
            this.filePlayerNew.setPlayRatio(ps);
        } else {
            this.audioFileMixer_.setPlayRatio(0, ps);
        }

        return true;
    }

    public void setVolume(float gain) {
        if (this.isSoLoad_) {
            if (this.mIsABUseNewFilePlayer) {
                this.filePlayerNew.setVolume(gain);
            } else {
                this.audioFileMixer_.setVolume(0, gain);
            }

        }
    }

    public void start() {
        int istatus;
        if (this.isSoLoad_) {
            Logger.i(TAG, "start");
            if (this.mIsABUseNewFilePlayer) {
                try {
                    // Unlike init, an interrupted start is only logged with the interrupt status
                    // restored; no error is returned or forwarded.
                    this.filePlayerNew.start();
                } catch (InterruptedException e) {
                    Logger.d(TAG, e.getMessage());
                    Thread.currentThread().interrupt();
                }
            } else {
                istatus = this.audioFileMixer_.start(false);
                // A nonzero mixer start status is negated and forwarded to the listener; the
                // caller gets no return value.
                if (istatus != 0 && this.even_ != null) {
                    this.even_.onAudioError(istatus * -1);
                }
            }

        }
    }

    public void stop() {
        if (this.isSoLoad_) {
            Logger.i(TAG, "stop");
            if (this.mIsABUseNewFilePlayer) {
                this.filePlayerNew.stop();
            } else {
                this.audioFileMixer_.stop();
            }

        }
    }

    /**
     * Same setup as the no-argument constructor, but both backends report to this object and even_
     * holds the caller's listener; if the libraries fail to load, even_ stays null.
     */
    public AEAudioFilePlayer(IAEAudioFilePlayerEven even) {
        this.mIsABUseNewFilePlayer = AbTestCenter.getInstance().getBoolean("ab_js_audio_using_new_file_player", false);
        this.isSoLoad_ = false;
        this.isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
        if (!this.isSoLoad_) {
            return;
        }

        if (this.mIsABUseNewFilePlayer) {
            this.filePlayerNew = new NewFilePlayer(this);
            this.even_ = even;
        } else {
            this.audioFileMixer_ = new FileMixer(this);
            this.even_ = even;
        }
    }

    public int initWithFilePath(String filePath, boolean bloop, boolean softDecoder) {
        if (!this.isSoLoad_) {
            return -1;
        }
        Logger.i(TAG, "filepath:" + filePath + ",loop:" + bloop+",softDecoder:"+softDecoder);
        if (this.mIsABUseNewFilePlayer) {
            try {
                // softDecoder reaches only the mixer; this backend's init takes just the path and
                // loop flag.
                this.filePlayerNew.init(filePath, bloop);
            } catch (InterruptedException e) {
                Logger.d(TAG, e.getMessage());
                Thread.currentThread().interrupt();
                return -1;
            }
        } else {
            // Unlike the two-argument overload, the caller's softDecoder choice is passed through
            // to the mixer.
            int istatus = this.audioFileMixer_.init(filePath, 0, bloop, softDecoder);
            this.audioFileMixer_.prepare(0);
            if (istatus != 0) {
                if (this.even_ != null) {
                    this.even_.onAudioError(istatus * -1);
                }

                return -1;
            }
        }

        return 0;
    }
}
