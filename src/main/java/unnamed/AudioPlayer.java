package unnamed;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music through MMAPI. Track n is the MIDI resource /music/n.mid. Where the device has
 * no sound or the file is missing, play fails quietly; the track and loop count asked for are kept.
 */
public class AudioPlayer {
    public int currentTrack = -1;   // track last asked for
    public int currentLoops;        // its loop count, -1 for ever
    public boolean muted;
    public int volumeLevel = 100;   // 0..100
    public int soundMode = 1;       // 0 muted, 1 on
    private Player player;
    private boolean paused;

    public final synchronized void play(int track, int loops) {
        // Any earlier player is closed first, so only one track holds the device.
        this.stop();
        // Kept even when muted or when loading fails.
        this.currentTrack = track;
        this.currentLoops = loops;
        if (this.muted) {
            return;
        }
        try {
            InputStream in = this.getClass().getResourceAsStream("/music/" + track + ".mid");
            if (in == null) {
                return;
            }
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.realize();
            // The loop count is set before start; in MMAPI, -1 loops forever.
            this.player.setLoopCount(loops);
            this.player.prefetch();
            // Volume is set after prefetch, once the player can hand out its VolumeControl.
            this.setVolume(this.volumeLevel);
            this.player.start();
        } catch (Exception e) {
            // A failure at any step leaves no half-built player.
            this.stop();
        }
    }

    public final synchronized void stop() {
        this.paused = false;
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception e) {
            }
            // Clearing player makes isPlaying false.
            this.player.close();
            this.player = null;
        }
    }

    public final synchronized boolean isPlaying() {
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    // While hidden: the track halts where it is and resume() goes on from there.
    public final synchronized void pause() {
        if (this.isPlaying()) {
            try {
                this.player.stop();
                this.paused = true;
            } catch (Exception e) {
            }
        }
    }

    public final synchronized void resume() {
        // Only a track halted by pause() is restarted. stop() clears paused, so a stopped track
        // stays stopped.
        if (this.paused) {
            this.paused = false;
            try {
                this.player.start();
            } catch (Exception e) {
                this.stop();
            }
        }
    }

    public final void release() {
        this.stop();
    }

    public final synchronized void setVolume(int level) {
        this.volumeLevel = level;
        if (this.player != null) {
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    // Muting stops the track; nothing plays until unmuted.
    public final void setMuted(boolean muted) {
        this.muted = muted;
        this.soundMode = muted ? 0 : 1;
        if (muted) {
            this.stop();
        }
    }
}
