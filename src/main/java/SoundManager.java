/*
 * Plays sound resources through the media API and keeps one player cached, so a repeated request
 * for the same resource reuses it instead of rebuilding it. A play request maps the MIME type to
 * one the device supports. It closes the cached player only when a different resource is wanted,
 * then hands the work to a new thread running run(), which builds, realizes and starts a player or
 * restarts the cached one. When the state listener and the lock are both on, requests are refused
 * while the current player reports it is started or its device is unavailable.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Loads and controls the playback of sounds.
 *
 */
public final class SoundManager implements Runnable, PlayerListener {
	/**
	 * Holds the last event name reported to playerUpdate, and is updated only for players created
	 * with the listener attached.
	 */
	private String state = "uninitialized";

	/**
	 * Resource and type the cached player was built from. Both are reset whenever that player is
	 * closed, so a later request for the same sound builds a new player.
	 */
	private String loadedPath = "";
	private String loadedMimeType = "";

	private String requestedPath = "";
	private String requestedMimeType = "audio/x-wav";
	/**
	 * When set, run builds, realizes and prefetches a player for a new resource without starting
	 * it, then clears the flag.
	 */
	private boolean needsRealize = false;

	private boolean gcOnRelease = true;

	private Player player = null;
	private Thread playThread = null;

	private int volume = 100;
	public boolean useVolume = false;

	/**
	 * Passed to setLoopCount only when it is not 0 or 1, because the media API rejects 0 and plays
	 * once by default.
	 */
	private int loopCount = 1;
	
	private boolean listenerEnabled = false;
	
	private boolean locked = false;
	
	private boolean debugEnabled = false;
	private String debugLog = "";
	private long stateStartTime = 0;

	public final boolean play(String resource, String mimeType) {
		return this.startPlayback(resource, mimeType, 1);
	}

	/**
	 * Returns true when a worker was started, not when sound is heard. It returns false without
	 * touching the player while locked playback is in progress, or when no supported type matches
	 * the request.
	 */
	private synchronized boolean startPlayback(String resource, String mimeType, int loops) {
		if (this.listenerEnabled && this.locked && (this.state.equals("started")
				|| this.state.equals("deviceUnavailable"))) {
			return false;
		}
		String oType = null;
		if ((oType = findSupportedType(mimeType)) != null) {
			this.requestedPath = resource;
			this.requestedMimeType = oType;
			this.loopCount = loops;
			killPlayer(false);
			this.playThread = new Thread(this);
			this.playThread.start();
			return true;
		} else {
			System.out.println("Unsupported mime-type: " + mimeType);
		}
		return false;
	}

	/**
	 * Each play request runs on its own thread, so creating, realizing and starting the player do
	 * not block the caller. The threads and the next request take turns on the player, so a new
	 * request waits for the previous one to finish starting.
	 */
	public final synchronized void run() {
		try {
			if (this.needsRealize) {
				if (!this.requestedPath.equals(this.loadedPath)) {
					createPlayer();
					this.player.realize();
					if (this.useVolume && this.volume != 100) {
						System.out.println("Setting Volume to "
								+ this.volume);
						try {
							VolumeControl vc = (VolumeControl) this.player
									.getControl("javax.microedition.media"
											+ ".control.VolumeControl");
							vc.setLevel(this.volume);
						} catch (Exception e) {
							System.out
									.println("Unable to set volume: " + e.toString());
						}
					}
					this.player.prefetch();
				}
				this.needsRealize = false;
			} else {
				// Same resource as the cached player, so the player is restarted rather than
				// rebuilt.
				if (this.requestedPath.equals(this.loadedPath)) {
					// A reused player may hold an earlier level, so even 100 is applied.
					if (this.useVolume) {
						System.out.println("Setting Volume to "
								+ this.volume);
						try {
							VolumeControl vc = (VolumeControl) this.player
									.getControl("javax.microedition.media"
											+ ".control.VolumeControl");
							vc.setLevel(this.volume);
						} catch (Exception e) {
							System.out
									.println("Unable to set volume: " + e.toString());
						}
					}
					// MIDI players get setMediaTime(-1) before start, and a failure there is
					// ignored so that start still runs.
					if (this.loadedMimeType.equals("audio/midi") 
							|| this.loadedMimeType.equals("audio/mid")) {
						try {
							this.player.setMediaTime(-1);
						} catch (Exception e) {

						}
					}
					
					this.player.start();
				} else {
					// Different resource, so a new player is built. start() does any prefetching
					// still needed.
					createPlayer();
					this.player.realize();
					if (this.useVolume && this.volume != 100) {
						System.out.println("Setting Volume to "
								+ this.volume);
						try {
							VolumeControl vc = (VolumeControl) this.player
									.getControl("javax.microedition.media"
											+ ".control.VolumeControl");
							vc.setLevel(this.volume);
						} catch (Exception e) {
							System.out
									.println("Unable to set volume: " + e.toString());
						}
					}
					this.player.start();
				}
			}
		} catch (Exception e) {
			System.out.println("SoundManager.run(): " + e.toString());
			if (this.player != null) {
				try {
					this.player.stop();
				} catch (MediaException e1) {}
				this.player.deallocate();
				this.player.close();
				this.player = null;
				// As in killPlayer, the next request for this sound then creates a new player.
				this.loadedPath = "";
				this.loadedMimeType = "";
				if (this.gcOnRelease) {
					System.gc();
				}
			}
		}
	}

	private void createPlayer() {
		try {
			if (this.debugEnabled) {
				this.debugLog += "-- createPlayer --\n";
				this.debugLog += this.requestedPath + "\n";
				this.debugLog += this.requestedMimeType + "\n";
				this.debugLog += "--------------------\n";
			}
			// The resource is read from the application's own resources. The loaded path and type
			// are recorded only after the player is created and configured, so a failure leaves
			// them as they were.
			this.player = Manager.createPlayer(this.getClass().getResourceAsStream(
					this.requestedPath), this.requestedMimeType);
			// Only players created after enableStateListener report events, so the lock never sees
			// the state of an older player.
			if (this.listenerEnabled) {
				this.player.addPlayerListener(this);
			}
			if (this.loopCount != 0 && this.loopCount != 1) {
				this.player.setLoopCount(this.loopCount);
			}
			this.loadedPath = this.requestedPath;
			this.loadedMimeType = this.requestedMimeType;
		} catch (Exception e) {
			System.out.println("SoundManager.createPlayer(): " + e.toString());
			if (this.player != null) {
				try {
					this.player.stop();
				} catch (MediaException e1) {}
				this.player.deallocate();
				this.player.close();
				this.player = null;
				if (this.gcOnRelease) {
					System.gc();
				}
			}
		}
	}

	/**
	 * Returns true only when a player was actually closed. It keeps the cached player when the
	 * requested resource is the one already loaded and force is false. Like startPlayback, it
	 * refuses while locked playback is in progress.
	 */
	private boolean killPlayer(boolean force) {
		try {
			if (this.listenerEnabled && this.locked && (this.state.equals("started")
					|| this.state.equals("deviceUnavailable"))) {
				return false;
			}
			if (this.player == null || (this.requestedPath.equals(this.loadedPath) && !force)) {
				return false;
			}
			try {
				this.player.stop();
			} catch (MediaException e1) {}
			this.player.deallocate();
			this.player.close();
			this.player = null;
			this.loadedPath = "";
			this.loadedMimeType = "";
			if (this.gcOnRelease) {
				System.gc();
			}
			return true;
		} catch (Exception e) {
			System.out.println("SoundManager.killPlayer(): " + e.toString());
		}
		return false;
	}

	/**
	 * Returns the device's own spelling of the type, or null when nothing fits. An exact match
	 * after lowercasing and trimming wins. Otherwise the first supported type in the alias family
	 * is used, so audio/x-wav on a device that lists only audio/wav returns audio/wav.
	 */
	private static String findSupportedType(String type) {
		type = type.toLowerCase().trim();
		String[] oTypes = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < oTypes.length; i ++) {
			if (type.equals(oTypes[i])) {
				return oTypes[i];
			}
		}
		for (int i = 0; i < oTypes.length; i ++) {
			if (type.equals("audio/mpeg") || type.equals("audio/mp3")) {
				if (oTypes[i].equals("audio/mpeg") || 
						oTypes[i].equals("audio/mp3") ||
						oTypes[i].equals("audio/mpeg3") ||
						oTypes[i].equals("audio/x-mpeg")) {
					return oTypes[i];
				}
			} else if (type.equals("audio/x-wav")) {
				if (oTypes[i].equals("audio/wav")) {
					return oTypes[i];
				}
			} else if (type.equals("audio/midi")) {
				if (oTypes[i].equals("audio/mid") ||
						oTypes[i].equals("audio/x-midi")) {
					return oTypes[i];
				}
			} else if (type.equals("audio/x-smaf")) {
				if (oTypes[i].equals("audio/mmf") || 
						oTypes[i].equals("audio/x-mmf") || 
						oTypes[i].equals("application/x-smaf") ||
						oTypes[i].equals("application/x-smaf-audio") ||
						oTypes[i].equals("application/vnd.smaf")) {
					return oTypes[i];
				}
			} else if (type.equals("application/x-smaf-audio") || 
					type.equals("application/x-smaf-phrase")) {
				if (oTypes[i].equals("audio/mmf") || 
						oTypes[i].equals("audio/x-mmf") || 
						oTypes[i].equals("audio/x-smaf")) {
					return oTypes[i];
				}
			} else if (type.equals("audio/m4a") || type.equals("audio/aac")) {
				if (oTypes[i].equals("audio/aac") || 
						oTypes[i].equals("audio/m4a") || 
						oTypes[i].equals("audio/mp4")) {
					return oTypes[i];
				}
			}
		}
		return null;
	}

	public final void setVolume(int volume) {
		// Clamped to 0 to 100, so 150 becomes 100 and -5 becomes 0. The level is applied only when
		// useVolume is set, and to a new player only when the volume is not 100.
		if (volume > 100) {
			volume = 100;
		}
		if (volume < 0) {
			volume = 0;
		}
		this.volume = volume;
	}

	/**
	 * Stores each event name as the state the lock checks, so after an end-of-media event, new
	 * requests are accepted again.
	 */
	public final void playerUpdate(Player p, String event, Object data) {
		this.state = event;
		if (this.debugEnabled) {
			this.debugLog += event + " @ " 
					+ (System.currentTimeMillis() - this.stateStartTime) + "ms\n";
		}
		System.out.println("SoundManager.currentState = " + event);
	}
	
	public final void enableStateListener() {
		this.listenerEnabled = true;
	}
	
	/**
	 * Takes effect only together with enableStateListener, because the state the lock checks comes
	 * only from listener events.
	 */
	public final void lockPlayer() {
		this.locked = true;
	}
}
