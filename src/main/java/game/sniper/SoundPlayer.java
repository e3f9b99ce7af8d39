package game.sniper;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * This is a sound effects (music and audio) player
 * using the javax.microedition.media classes.
 * It provides highlevel methods for stopping/starting the sound effects.
 * 
 */
public final class SoundPlayer {


	private static final String[] SOUND_FILES = {
			"music_ost.mid",
			"fx_reload.mid",
			"fx_shot.mid",
	};

	/**
	 * Parallel to SOUND_FILES. 10 selects audio/midi and 11 audio/amr in createPlayer; any other
	 * value falls back to MIDI.
	 */
	private static final int[] MEDIA_TYPES = {
			10,
			10,
			10,
	};

	private Player[] players;
	/**
	 * Only the first playerCount files get a player. Index 0 is the music used by playMusic and
	 * stopMusic.
	 */
	private int playerCount = 1;
	private int volume;
	private boolean enabled = false;

	public SoundPlayer() {

		volume = SniperMIDlet.loadSoundLevel();

		// SOUNDEFFECTS are diabled by default
		players = new Player[playerCount];
		for (int i = 0; i < playerCount; i++) {

			// Files are read from the /x/ resource folder.
			players[i] = createPlayer("/x/" + SOUND_FILES[i], MEDIA_TYPES[i]);
			// A failed load leaves a null player, so getControl throws here and the catch lets
			// construction continue.
			try {
				VolumeControl vol = (VolumeControl) players[i].getControl("javax.microedition.media.control.VolumeControl");
				vol.setLevel(volume);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * VolumeControl levels run from 0 to 100.
	 */
	public final void setVolume(int volume) {
		this.volume = volume;
		for (int i = 0; i < playerCount; i++) {
			try {
				VolumeControl vol = (VolumeControl) players[i].getControl("javax.microedition.media.control.VolumeControl");
				vol.setLevel(this.volume);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final int getVolume() {
		return volume;
	}

	/**
	 * Creates player, called by the constructor
	 * 
	 * @param fname the String file name
	 * @param type the int media type
	 * 
	 * @return Player created player
	 */
	private Player createPlayer(String fname, int type) {
		Player sp = null;
		try {
			InputStream in = this.getClass().getResourceAsStream(fname);

			switch (type) {
				case 10:
					sp = Manager.createPlayer(in, "audio/midi");
					break;
				case 11:
					sp = Manager.createPlayer(in, "audio/amr");
					break;
				default:
					sp = Manager.createPlayer(in, "audio/midi");
					break;
			}
			// Realizing here does the loading up front rather than at the first start.
			sp.realize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the resource or player could not be created; startPlayer and stopPlayer skip
		// null.
		return sp;
	}

	/**
	 * Disables sound effects
	 */
	public final void disable() {
		enabled = false;
	}

	/**
	 * Enables sound effects
	 */
	public final void enable() {
		enabled = true;
	}

	/**
	 * Returns are sound effects enabled
	 * 
	 * @return boolean enabled
	 */
	public final boolean isEnabled() {
		return enabled;
	}

	// -------------------------------------------------
	// PLAYER Methods :
	// -------------------------------------------------

	/**
	 * Starts playing the music
	 */
	public final void playMusic() {
		startPlayer(players[0]);
	}

	/**
	 * Stops playing the music
	 */
	public final void stopMusic() {
		stopPlayer(players[0]);
	}

	// -------------------------------------------------
	// P R I V A T E M E T H O D S :
	// -------------------------------------------------

	/**
	 * Start the player.
	 * 
	 * @param pl Player
	 */
	private final void startPlayer(Player pl) {
		if (!enabled) {
			return;
		}
		if (pl == null) {
			return;
		}
		try {
			pl.start();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Stop the player.
	 * 
	 * @param pl Player
	 */
	private final void stopPlayer(Player pl) {
		// Music that is playing is stopped even when sound was disabled first.
		if (pl == null || pl.getState() != Player.STARTED) {
			return;
		}

		try {
			pl.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
