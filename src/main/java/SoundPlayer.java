import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// SoundPlayer.java — MIDP audio playback manager with phone-specific volume remapping,
// end-of-media auto-replay, and Manager-based player lifecycle.
public final class SoundPlayer implements PlayerListener {

    private static int[] soundIndex = null;

    // platform detection flags
    private static boolean isW910 = false;
    private static boolean isZ750 = false;
    private static boolean isNokia6288 = false;

    // state flags
    private static boolean endOfMediaSeen, loopPending;
    private static int currentSoundIndex;

    // end-of-media time, volume table and current volume level
    private static long endOfMediaTime;
    private static byte[] volumeLevels = new byte[]{33, 66, 100};
    private static int volumeLevel = -1;

    // audio byte arrays and tone descriptions
    private static Object[] soundData;
    // MIME subtypes indexed by the last byte of each audio resource
    private static final String[] mimeSubtypes = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};

    // current player instance
    private static Player currentPlayer;

    // currently playing sound index, -1 when idle
    private static volatile int playingIndex = -1;

    // shared listener instance; created after the volume table so the constructor can replace it
    private static final SoundPlayer instance = new SoundPlayer();

    // ---- platform detection & volume table init ----
    public SoundPlayer() {
        try {
            String platform;
            if ((platform = System.getProperty("microedition.platform")) == null) {
                return;
            }
            // Only the prefix of the upper-cased platform string is compared, so model suffixes
            // still match. A null property keeps the default table.
            isW910 = platform.toUpperCase().startsWith("SONYERICSSONW910I");
            isZ750 = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
            isNokia6288 = platform.toUpperCase().startsWith("NOKIA6288");

            // W910 and Z750 use a separate volume curve
            if (isW910 || isZ750) {
                volumeLevels = new byte[]{55, 75, 99};
            }
            if (isNokia6288) {
                volumeLevels = new byte[]{5, 55, 100};
            }
        } catch (Exception ex) {
        }
    }

    // ---- volume setter (1-3), applies to active player if running ----
    public static void setVolumeStep(int step) {
        // step must be 1..3. Step 2 gives 66 by default, or 75 on W910/Z750. Before the first call
        // the level is -1, and startPlayer leaves the player's own volume.
        volumeLevel = volumeLevels[step - 1];
        VolumeControl vc;
        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED
                && (vc = (VolumeControl) currentPlayer.getControl("VolumeControl"))
                != null) {
            vc.setLevel(volumeLevel);
        }
    }

    // ---- stop and release all playback ----
    public static void stopPlayback() {
        // Replay flags are cleared first so a pending end of media cannot restart the sound. The
        // 150 ms sleep blocks the calling thread.
        endOfMediaSeen = false;
        loopPending = false;
        releasePlayer();
        try {
            Thread.sleep(150L);
        } catch (Exception ex) {
        }
    }

    // ---- release current player (stop -> deallocate -> close), null reference ----
    private static final void releasePlayer() {
        if (currentPlayer != null) {
            // Each step has its own try, so a failing stop or deallocate still lets close run and
            // the reference be cleared.
            try {
                currentPlayer.stop();
            } catch (Exception ex) {
            }
            try {
                currentPlayer.deallocate();
            } catch (Exception ex) {
            }
            try {
                currentPlayer.close();
            } catch (Exception ex) {
            }
            currentPlayer = null;
        }
        playingIndex = -1;
    }

    // ---- play sound by logical sound index ----
    // ids <= 3 are replayed when they end (loopPending flag);
    // ids > 3 are one-shot and do not interrupt a playing sound
    public static void playSound(int soundId) {
        if (soundIndex == null || soundId < 0 || soundId >= soundIndex.length
                || soundIndex[soundId] < 0) {
            return;
        }
        // check sound enabled states (slots 1 and 2)
        if (GMIDlet.getState(1) == 0) {
            return;
        }
        byte volumeState;
        // State 2 value 0 allows only ids 0..3, and value 1 only ids above 3; any other value
        // allows both.
        if ((volumeState = GMIDlet.getState(2)) == 0 && soundId > 3) {
            return;
        }
        if (volumeState == 1 && soundId <= 3) {
            return;
        }

        boolean newTone = soundId > 3;
        int resolved = soundIndex[soundId];
        // Replay state is set before the early returns below, so a repeat request for the playing
        // sound still marks it for replay.
        endOfMediaSeen = false;
        currentSoundIndex = soundId;
        loopPending = !newTone;

        try {
            // same sound already playing
            if (playingIndex >= 0) {
                if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                    if (resolved == playingIndex) {
                        return;
                    }
                    // a one-shot sound does not interrupt; a replaying sound replaces the current one
                    if (newTone) {
                        return;
                    }
                    releasePlayer();
                }
                playingIndex = -1;
            }
            if (currentPlayer != null) {
                releasePlayer();
            }

            // byte[] = audio resource; short[] = tone
            if (soundData[resolved] instanceof byte[]) {
                byte[] audioBytes = (byte[]) soundData[resolved];
                currentPlayer = createPlayer(audioBytes);
                if (currentPlayer != null) {
                    // Plays once; repetition comes from the listener and updateEndOfMedia, which
                    // leave a 500 ms gap.
                    currentPlayer.setLoopCount(1);
                }
                if (startPlayer(currentPlayer)) {
                    playingIndex = resolved;
                } else {
                    playingIndex = -1;
                    currentPlayer.removePlayerListener(instance);
                    currentPlayer = null;
                }
            } else {
                short[] tone = (short[]) soundData[resolved];
                try {
                    // Tones bypass the player and leave playingIndex at -1, so they never block
                    // later sounds.
                    Manager.playTone(tone[0], tone[1], tone[2]);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    // ---- prefetch, restore volume, start player ----
    private static boolean startPlayer(Player player) {
        if (player != null) {
            try {
                // Prefetch comes first so VolumeControl is ready before the level is applied. The
                // two 150 ms sleeps make this call block for about 300 ms.
                player.prefetch();
                Thread.sleep(150L);
                VolumeControl vc;
                if (volumeLevel >= 0
                        && (vc = (VolumeControl) player.getControl("VolumeControl"))
                        != null) {
                    vc.setLevel(volumeLevel);
                }
                player.start();
                Thread.sleep(150L);
                return true;
            } catch (Exception ex) {
            }
        }
        if (player != null) {
            try {
                // On failure the player is detached and closed here, and false is returned.
                player.removePlayerListener(instance);
            } catch (Exception ex) {
            }
            try {
                player.close();
            } catch (Exception ex) {
            }
        }
        return false;
    }

    // ---- create an MMAPI Player from raw resource bytes (last byte = MIME index) ----
    private static final Player createPlayer(byte[] audioData) {
        Player player = null;
        // The last byte is the MIME index and is left out of the stream: a 101-byte array gives
        // 100 bytes of audio, and index 2 gives audio/mpeg.
        InputStream stream = new ByteArrayInputStream(audioData, 0, audioData.length - 1);
        try {
            player = Manager.createPlayer(stream,
                    "audio/" + mimeSubtypes[audioData[audioData.length - 1]]);
            player.realize();
            // add this class as PlayerListener for end-of-media auto-replay
            player.addPlayerListener(instance);
        } catch (Exception ex) {
            // Any failure, including an index outside mimeSubtypes, ends in a null return.
            try {
                player.close();
                player = null;
            } catch (Exception ex2) {
                player = null;
            }
        } finally {
            try {
                stream.close();
            } catch (IOException ioex) {
            }
        }
        return player;
    }

    // ---- load sound list from DataInputStream ----
    // per entry: 1 byte type + resource data + 2-byte slot count + 1 byte per index + 2-byte trailer
    // type 4 = byte[] audio; type 5 = short[3] tone: [note, duration, volume]
    public static final void loadSounds(DataInputStream dis) {
        try {
            Object audioData = null;
            short totalSounds;
            soundData = new Object[totalSounds = dis.readShort()];
            // Ids are bytes 0..127, so 128 slots cover all of them.
            soundIndex = new int[Byte.MAX_VALUE + 1];

            // init index mapping to -1 (no sound assigned)
            for (int i = 0; i < soundIndex.length; i++) {
                soundIndex[i] = -1;
            }

            for (int i = 0; i < totalSounds; i++) {
                try {
                    switch (dis.readByte()) {
                        case 4: {
                            // The +1 leaves room for the MIME index byte after the audio.
                            audioData = new byte[dis.readShort() + 1];
                            dis.readFully((byte[]) audioData);
                            break;
                        }
                        case 5: {
                            // tone: [note, duration, volume]
                            short[] tone = new short[3];
                            tone[0] = dis.readByte();
                            tone[1] = dis.readShort();
                            tone[2] = dis.readByte();
                            audioData = tone;
                            break;
                        }
                        default:
                            // An unknown type stops loading; the remaining entries stay null.
                            return;
                    }
                    int indexCount = dis.readShort();
                    soundData[i] = audioData;

                    // map logical indices (byte ids) to this sound entry
                    int idx;
                    for (idx = indexCount; idx-- > 0; ) {
                        // A later entry listing the same id replaces the earlier mapping.
                        soundIndex[dis.readByte()] = i;
                    }

                    dis.readShort();
                } catch (Exception ex) {
                }
            }
        } catch (Throwable thrown) {
            // Only failures outside the per-entry catch reach here; they propagate unchecked.
            throw sneakyThrow(thrown);
        }
    }

    // ---- PlayerListener: W910/Z750 volume sync + end-of-media detection ----
    public final void playerUpdate(Player player, String event, Object eventData) {
        VolumeControl vc;

        // on these phones, restore our volume level whenever it changes
        if ((isW910 || isZ750) && event.equals("volumeChanged")) {
            if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null
                    && vc.getLevel() != volumeLevel + 1) {
                // Volume is forced back to one above the chosen level: 75 becomes 76.
                vc.setLevel(volumeLevel + 1);
            }
        }

        // detect end-of-media for sounds that are replayed
        if (loopPending && "endOfMedia".equals(event)) {
            endOfMediaSeen = true;
            // Only the time is recorded here; the replay itself happens in updateEndOfMedia.
            endOfMediaTime = System.currentTimeMillis();
        }
    }

    // ---- replay the current sound 500 ms after it reached its end ----
    public static void updateEndOfMedia() {
        if (endOfMediaSeen
                && Math.max(0, (int) (System.currentTimeMillis() - endOfMediaTime)) >= 500) {
            endOfMediaSeen = false;
            playSound(currentSoundIndex);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed; the
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
