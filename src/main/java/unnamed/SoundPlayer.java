/*
 * Plays a set of sound slots, each named by a resource path, from a polling worker thread.
 * setSources sizes the per-slot arrays; run never returns, so it needs a thread of its own, and
 * every 100 ms it loads each slot's player on its first pass and starts any slot that requestPlay
 * has marked. Callers thus never wait on media loading or starting, but a request made before its
 * slot is loaded is dropped. The shared arrays are read and written only under this object's lock;
 * stopMusic treats slot 5 as the music track.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
    /**
     * When true, setSources clears every slot and requestPlay ignores requests.
     */
    public boolean muted = false;
    /**
     * Level given to each newly loaded player; setVolume sets single players directly instead.
     */
    private int volume;
    private VolumeControl volumeControl;
    /**
     * Scratch field for loadPlayer, closed and cleared by its finally block for each format tried.
     */
    private InputStream stream;
    private Player[] players = null;
    private String[] names = null;
    /**
     * Loop count last applied to each player, so setLoopCount is only called when a request asks
     * for a different one; starts at 1.
     */
    private int[] loopCounts = null;
    /**
     * Time of each slot's last start, or -1 before its first.
     */
    private long[] startTimes = null;
    /**
     * Value written into requests to mark a pending start; 0 means none.
     */
    private byte requestFlag = 1;
    private byte[] requests = null;
    private int[] requestedLoops = null;

    public SoundPlayer() {
        this.volume = 100;
    }

    // Tries each supported format in turn and returns the first player that can be prefetched.
    private Player loadPlayer(String path) {
        // Example: name "x" is looked up as /x.amr, then /x.mp3, then /x.mmf under two MIME types;
        // the first that realizes and prefetches wins.
        String[] formats = {".amr", ".mp3", ".mmf", ".mmf"};
        String[] mimeTypes = {"audio/amr", "audio/mp3", "audio/mmf", "application/x-smaf"};

        for (int index = 0; index < formats.length; index++) {
            this.stream = this.getClass().getResourceAsStream(new StringBuffer("/").append(path).append(formats[index]).toString());
            if (this.stream != null) {
                Player player = null;
                try {
                    player = Manager.createPlayer(this.stream, mimeTypes[index]);
                    player.realize();

                    // A missing or failing volume control does not reject the player.
                    try {
                        this.volumeControl = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
                        if (this.volumeControl != null) {
                            this.volumeControl.setMute(false);
                            this.volumeControl.setLevel(this.volume);
                        }
                    } catch (Exception ignored) {
                    }

                    player.prefetch();
                } catch (Exception ignored) {
                    if (player != null) {
                        player.close();
                    }
                    continue;
                } finally {
                    if (this.stream != null) {
                        try {
                            this.stream.close();
                        } catch (IOException ignored) {
                        }
                    }

                    this.stream = null;
                }

                return player;
            }
        }
        // No format worked; run then clears the slot's name so it is not tried again.
        return null;
    }

    public final synchronized void setSources(String[] sources) {
        // Every slot starts empty with one loop and no request; run loads the players later.
        if (!this.muted && sources != null) {
            this.players = new Player[sources.length];
            this.names = new String[sources.length];
            this.loopCounts = new int[sources.length];
            this.requests = new byte[sources.length];
            this.requestedLoops = new int[sources.length];
            this.startTimes = new long[sources.length];
            for (int index = 0; index < sources.length; index++) {
                this.loopCounts[index] = 1;
                this.requests[index] = 0;
                this.requestedLoops[index] = 1;
                this.names[index] = sources[index];
                this.players[index] = null;
                this.startTimes[index] = -1L;
            }
            return;
        }
        // Muted or no sources: run sees null players and does nothing.
        this.players = null;
        this.names = null;
        this.loopCounts = null;
    }

    /**
     * Only a slot whose player is already loaded is changed; level goes straight to
     * VolumeControl.setLevel, whose MMAPI range is 0 to 100.
     */
    public final synchronized void setVolume(int index, int level) {
        if (this.players == null || index >= this.players.length || this.players[index] == null) {
            return;
        }
        try {
            this.volumeControl = (VolumeControl) this.players[index].getControl("javax.microedition.media.control.VolumeControl");
            if (this.volumeControl != null) {
                this.volumeControl.setMute(false);
                this.volumeControl.setLevel(level);
            }
        } catch (Exception ignored) {
        }
    }

    public final void play(int index) {
        this.requestPlay(index, 1);
    }

    // Marks the sound for playback; the worker thread in run() starts it.
    public final synchronized void requestPlay(int index, int loopCount) {
        if (this.players == null || index >= this.players.length || this.players[index] == null) {
            return;
        }
        if (this.muted) {
            return;
        }
        // Repeated requests before run's next pass merge into one start, with the last loop count
        // winning.
        this.requests[index] = this.requestFlag;
        this.requestedLoops[index] = loopCount;
    }

    public final synchronized void stopMusic() {
        if (this.players == null || 5 >= this.players.length || this.players[5] == null) {
            return;
        }
        try {
            // Clearing the pending request first stops run from starting the music again right
            // after.
            this.requests[5] = 0;
            if (this.players[5].getState() == Player.STARTED) {
                this.players[5].stop();
            }
        } catch (MediaException ignored) {
        }
    }

    public final synchronized void release() {
        if (this.players == null) {
            return;
        }
        // Every player is stopped before any is freed, and each step's errors are ignored so one
        // failing player does not leave the rest open.
        for (int index = 0; index < this.players.length; index++) {
            if (this.players[index] != null) {
                try {
                    this.players[index].stop();
                } catch (MediaException ignored) {
                }
            }
        }

        for (int index = 0; index < this.players.length; index++) {
            if (this.players[index] != null) {
                try {
                    this.players[index].deallocate();
                } catch (Exception ignored) {
                }
                try {
                    this.players[index].close();
                } catch (Exception ignored) {
                }
                this.players[index] = null;
            }
        }

        this.players = null;
        this.names = null;
        this.loopCounts = null;
        this.startTimes = null;
        System.gc();
    }

    public final void run() {
        while (true) {
            synchronized (this) {
                if (this.players != null) {
                    // Loading happens under the lock, so requestPlay and the other methods wait
                    // while a player is created and prefetched.
                    for (int index = 0; index < this.players.length; index++) {
                        if (this.players[index] == null) {
                            if (this.names[index] != null) {
                                this.players[index] = this.loadPlayer(this.names[index]);
                                if (this.players[index] == null) {
                                    // A slot with no playable format loses its name, so later
                                    // passes skip it and its requests are refused.
                                    this.names[index] = null;
                                }
                            }
                        } else if (this.requests[index] == this.requestFlag) {
                            // The request is cleared before starting, so a failed start is not
                            // retried.
                            this.requests[index] = 0;
                            int loopCount = this.requestedLoops[index];

                            try {
                                switch (this.players[index].getState()) {
                                    // A player that has finished its loops is back in PREFETCHED
                                    // per MMAPI, so it takes this branch again.
                                    case Player.PREFETCHED:
                                        if (loopCount != this.loopCounts[index]) {
                                            this.players[index].setLoopCount(loopCount);
                                            this.loopCounts[index] = loopCount;
                                        }
                                        this.players[index].start();
                                        this.startTimes[index] = System.currentTimeMillis();
                                        break;
                                    // restart only if it has been playing for at least 5 seconds
                                    case Player.STARTED:
                                        if (System.currentTimeMillis() - this.startTimes[index] < 5000L) {
                                            break;
                                        }
                                        this.players[index].stop();
                                        // Rewinds so the restart plays from the beginning.
                                        this.players[index].setMediaTime(0L);
                                        if (loopCount != this.loopCounts[index]) {
                                            this.players[index].setLoopCount(loopCount);
                                            this.loopCounts[index] = loopCount;
                                        }
                                        this.players[index].start();
                                        this.startTimes[index] = System.currentTimeMillis();
                                        break;
                                    default:
                                        break;
                                }
                            } catch (MediaException ignored) {
                            }
                        }
                    }
                }
            }

            try {
                // Sleeping outside the lock lets other threads post requests between passes.
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
