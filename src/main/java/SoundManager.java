import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * J2ME sound manager. Plays MIDI, WAV, AMR, ADPCM and MP3 resources via the
 * Mobile Media API, caching one Player per resource id.
 */
public final class SoundManager {

	public static boolean audioReady = false;
	public static boolean audioEnabled = true;

	private static Player currentPlayer = null;
	private static Hashtable playerCache = null;

	public static int timeUnit = 1000;

	// ---- Public API ----

	/** Preload a sound for later playback */
	public static void preload(int resId) {
		loadPlayer(resId, null, 0);
	}

	/**
	 * Create and cache a Player for a resource, realizing or prefetching it
	 * according to the settings for its type.
	 */
	public static void loadPlayer(int resId, byte[] soundData, int type) {
		if (resId == 0)
			return;
		// Create the cache on first use
		if (playerCache == null) {
			playerCache = new Hashtable();
		}
		boolean autoPlay = false;
		boolean active = false;
		boolean disabled = false;
		// When raw data is given, the caller's type stands in for the folder.
		int folder = type;
		if (soundData == null) {
			folder = resId & 0x1F000000;
		}
		if (folder == 0xB000000) {
			// Music (folder 11)
			if (GameController2.prefetchMidi)
				autoPlay = true;
			if (GameController2.realizeMidi)
				active = true;
			if (GameController2.cpetMidi)
				disabled = true;
		} else if (folder == 0xA000000) {
			// SFX (folder 10)
			if (GameController2.prefetchHq)
				autoPlay = true;
			if (GameController2.realizeHq)
				active = true;
			if (GameController2.cpetHq)
				disabled = true;
		}
		Integer key = new Integer(resId);
		Object existing = playerCache.get(key);
		// If a player is already cached, nothing is done unless reloading is forced.
		if (existing == null || GameMIDletGHWoR.alwaysReloadSounds) {
			if (existing != null) {
				// An old player is closed and removed before it is replaced.
				release(resId);
			}
			Player player = createPlayer(resId, soundData, type);
			// If createPlayer returned null, the call throws inside this try and is swallowed.
			// That null player is not cached.
			try {
				if (active) {
					player.realize();
				} else if (autoPlay) {
					player.prefetch();
				}
			} catch (Exception e) {
			}
			if (player != null) {
				playerCache.put(key, player);
			}
			// The resource is reported as loaded even when no player could be made.
			Resources.unload(resId);
		}
	}

	/** Create a Player for the given resource data and type. */
	private static Player createPlayer(int resId, byte[] soundData, int type) {
		Player player = null;
		// Unknown folders fall through to WAV.
		if (soundData == null)
			type = resId & 0x1F000000;
		String mimeType;
		if (type == 0xB000000) { // MIDI
			mimeType = "audio/midi";
		} else if (type == 0xA000000) { // MP3/audio
			mimeType = "audio/mpeg";
		} else if (type == 0x12000000) { // AMR
			mimeType = "audio/amr";
		} else if (type == 0x10000000) { // ADPCM
			mimeType = "audio/adpcm";
		} else {
			mimeType = "audio/x-wav";
		}

		try {
			InputStream is = null;
			if (soundData == null) {
				is = Resources.openStream(resId);
			} else {
				is = new ByteArrayInputStream(soundData);
			}
			player = Manager.createPlayer(is, mimeType);
		} catch (Exception e) {
		}
		// Returns null on any failure to open or create.
		return player;
	}

	/**
	 * Play a sound once. Stops all sounds first, or only this one, depending on
	 * the platform setting.
	 */
	public static void play(int resId) {
		if (audioReady && resId != 0) {
			if (audioReady && resId != 0) {
				boolean autoPlay = false;
				boolean disabled = false;
				int folder = resId & 0x1F000000;
				if (folder == 0xB000000) {
					// Music (B)
					if (GameController2.prefetchMidi)
						autoPlay = true;
					if (GameController2.cpetMidi)
						disabled = true;
				} else if (folder == 0xA000000) {
					// SFX (A)
					if (GameController2.prefetchHq)
						autoPlay = true;
					if (GameController2.cpetHq)
						disabled = true;
				}
				// Stop playing sounds before starting the new one
				if (GameMIDletGHWoR.stopAllOnPlay) {
					stopAll();
				} else {
					stop(resId);
				}
				// Get or load the player
				Player player = null;
				// A disabled folder's player was closed by stop above, so it is loaded again here.
				if (!disabled && playerCache != null) {
					Integer key = new Integer(resId);
					player = (Player) playerCache.get(key);
				} else {
					loadPlayer(resId, null, 0);
					Integer key = new Integer(resId);
					player = (Player) playerCache.get(key);
				}
				// If still null, load it into the cache, so that stop and release reach it
				if (player == null) {
					loadPlayer(resId, null, 0);
					player = (Player) playerCache.get(new Integer(resId));
				}
				currentPlayer = player;
				// Start playback
				try {
					// Plays once with no looping.
					player.setLoopCount(1);
					if (autoPlay) {
						player.prefetch();
					}
					player.start();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Play a sound once and set the level (0 to 100) of the player just started. The level is
	 * left alone when nothing was started or the player has no volume control.
	 */
	public static void play(int resId, int volume) {
		play(resId);
		try {
			if (currentPlayer != null) {
				VolumeControl vc = (VolumeControl) currentPlayer.getControl("VolumeControl");
				if (vc != null)
					vc.setLevel(volume < 0 ? 0 : volume > 100 ? 100 : volume);
			}
		} catch (Exception e) {
		}
	}

	// ---- Audio control ----

	/** Load a sound if it is not cached yet, then prefetch its player. */
	public static void prefetch(int resId) {
		if (resId == 0)
			return;
		if (playerCache == null || playerCache.get(new Integer(resId)) == null) {
			loadPlayer(resId, null, 0);
		}
		try {
			Player player = (Player) playerCache.get(new Integer(resId));
			if (player != null)
				player.prefetch();
		} catch (Exception e) {
		}
	}

	/** Move a cached player back to the start of its media. */
	public static void rewind(int resId) {
		try {
			Player player = (Player) playerCache.get(new Integer(resId));
			if (player != null)
				player.setMediaTime(0L);
		} catch (Exception e) {
		}
	}

	/** Set volume for a resource */
	public static void setVolume(int resId, int volume) {
		// A missing cache or an unsupported control is swallowed by the catch.
		try {
			Integer key = new Integer(resId);
			Controllable player = (Player) playerCache.get(key);
			if (player != null) {
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				if (vc != null)
					vc.setLevel(volume);
			}
		} catch (Exception e) {
		}
	}

	/** Get current media time for a sound */
	public static long getMediaTime(int resId) {
		// playerCache must already exist here. Returns 0 when no player is cached or the time
		// can't be read.
		Integer key = new Integer(resId);
		Player player = (Player) playerCache.get(key);
		if (player != null) {
			try {
				return player.getMediaTime();
			} catch (Exception e) {
			}
		}
		return 0L;
	}

	// ---- Lifecycle ----

	/** Stop all playing sounds */
	public static void stopAll() {
		if (playerCache == null)
			return;
		Enumeration keys = playerCache.keys();
		while (keys.hasMoreElements()) {
			Integer key = (Integer) keys.nextElement();
			stop(key.intValue());
		}
	}

	/** Stop a specific sound player. Deallocates or releases it depending on settings. */
	public static void stop(int resId) {
		if (playerCache == null)
			return;
		Integer key = new Integer(resId);
		Player player = (Player) playerCache.get(key);
		boolean disabled = false;
		int folder = resId & 0x1F000000;
		if (folder == 0xB000000) {
			if (GameController2.cpetMidi)
				disabled = true;
		} else if (folder == 0xA000000) {
			if (GameController2.cpetHq)
				disabled = true;
		}
		if (player != null) {
			// Only stop if started or prefetched
			if (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED) {
				try {
					player.stop();
					// deallocate drops the player back to REALIZED. It is then prefetched again
					// when either pause-play flag is set, so the next start is quick.
					if (!disabled) {
						player.deallocate();
						if (GameController2.prefetchMidi || GameController2.prefetchHq) {
							player.prefetch();
						}
					}
				} catch (Exception e) {
				}
				if (currentPlayer == player) {
					currentPlayer = null;
				}
				// A disabled folder does not keep stopped players in the cache.
				if (disabled) {
					release(resId);
				}
			}
		}
	}

	public static synchronized void flush() {
	}

	/** Release a specific player from the cache. */
	public static void release(int resId) {
		if (resId == 0 || playerCache == null)
			return;
		Integer key = new Integer(resId);
		Player player = (Player) playerCache.remove(key);
		if (player != null) {
			player.close();
		}
	}

	/** Check if a specific sound is currently playing */
	public static boolean isPlaying(int resId) {
		Integer key = new Integer(resId);
		Player player = (Player) playerCache.get(key);
		return player != null && player.getState() == Player.STARTED;
	}

	/**
	 * Launch a URL (for upsell/store links). Behaviour depends on
	 * GameMIDletGHWoR.platform.
	 */
	public static void launchUrl(MIDlet midlet, String url) {
		try {
			String plat = GameMIDletGHWoR.platform;
			// Each platform code has its own exit behaviour after the request. Any failure,
			// including a null platform, is swallowed.
			if (plat.equals("ftws")) {
				GameMIDletGHWoR.platformAction(2, new Object[] { url });
			} else if (plat.equals("ws")) {
				midlet.platformRequest(url);
				// Waits 100 ms before destroying the MIDlet.
				ThreadUtil.sleep(100L);
				midlet.notifyDestroyed();
			} else if (plat.equals("dt")) {
				GameMIDletGHWoR.platformAction(3, null);
				midlet.platformRequest(url);
			} else if (plat.equals("cr")) {
				// Exits only when platformRequest reports that the MIDlet must close before the
				// request is handled.
				if (midlet.platformRequest(url)) {
					midlet.notifyDestroyed();
				}
			} else {
				midlet.platformRequest(url);
				// "dor" keeps running after the request. Every other code exits.
				if (!plat.equals("dor")) {
					midlet.notifyDestroyed();
				}
			}
		} catch (Exception e) {
			// Launch failed (e.g. ConnectionNotFoundException)
		}
	}
}
