/*
 * Sound effects and music play through MMAPI players, and vibration goes through the Display. init
 * must run first: it fixes the Display that vibrateFor uses and derives the shared volume from the
 * game's setting. The effect players are prefetched once and reused. The single music player is
 * replaced on each track. Every player takes the static volume when created, and applyVolume
 * pushes it to all of them again after it changes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Sound and vibration on MIDP's own API: MMAPI players for the music tracks (/mus0.wav../mus2.wav) and the
// effects (/snd0.wav../snd8.wav), Display.vibrate. A device without sound doesn't stop the game.
public final class SoundPlayer {
    static SoundPlayer manager;
    static Player[] sounds;
    static int volume = 100;
    static Player music;
    Display display;

    static final void init(LizardCanvas canvas) {
        manager = new SoundPlayer();
        manager.display = Display.getDisplay(NET_Lizard.instance);
        // The game's setting counts in quarters of VolumeControl's 0 to 100 scale: setting 3 gives
        // 75, setting 4 gives 100.
        volume = LizardCanvas.volume * 25;
    }

    static final void loadSounds() {
        sounds = new Player[9];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = createPlayer("/snd" + i + ".wav");
        }
    }

    /**
     * Realizing and prefetching here acquires the player's resources up front, so a later start
     * begins with less delay. On any failure the stream is closed and null is returned, and the
     * callers' own catches absorb that null.
     */
    private static Player createPlayer(String name) {
        InputStream in = SoundPlayer.class.getResourceAsStream(name);
        try {
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.prefetch();
            setVolume(player);
            return player;
        } catch (Throwable e) {
            try {
                in.close();
            } catch (Throwable e2) { }
            return null;
        }
    }

    private static void setVolume(Player player) {
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Throwable e) { }
    }

    static final void playMusic(int track) {
        stopMusic();
        music = createPlayer("/mus" + track + ".wav");
        try {
            // A loop count of -1 repeats the track without end. If the player could not be
            // created, music is null and the exception from this call is caught.
            music.setLoopCount(-1);
            music.start();
        } catch (Throwable e) { }
    }

    static final void playSound(int sound) {
        if (sounds == null) {
            loadSounds();
        }
        try {
            // Stopping and rewinding first restarts an effect from its beginning, even while it is
            // still playing. An index out of range or an effect that failed to load only raises an
            // exception that is caught.
            sounds[sound].stop();
            sounds[sound].setMediaTime(0);
            sounds[sound].start();
        } catch (Throwable e) { }
    }

    private static void stopMusic() {
        try {
            music.close();
        } catch (Throwable e) { }
        music = null;
    }

    static final void stop() {
        stopMusic();
        for (int i = 0; sounds != null && i < sounds.length; i++) {
            try {
                sounds[i].stop();
            } catch (Throwable e) { }
        }
    }

    static final void close() {
        stop();
        for (int i = 0; sounds != null && i < sounds.length; i++) {
            try {
                sounds[i].close();
            } catch (Throwable e) { }
        }
        // With sounds null, the next playSound loads every effect again.
        sounds = null;
        manager = null;
    }

    static final void applyVolume() {
        setVolume(music);
        for (int i = 0; sounds != null && i < sounds.length; i++) {
            setVolume(sounds[i]);
        }
    }

    static final void vibrate() {
        vibrateFor(200);
    }

    static final void vibrateFor(int ms) {
        try {
            // Before init or after close the manager is null, and the exception this causes is
            // caught, so there is no vibration.
            manager.display.vibrate(ms);
        } catch (Throwable e) { }
    }
}
