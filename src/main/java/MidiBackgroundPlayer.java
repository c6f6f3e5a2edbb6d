import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps one MIDI player for the single bundled track; the player is discarded on every stop and
 * recreated, so it always restarts from the beginning.
 */
public class MidiBackgroundPlayer
{
	Player player = null;
	public static int lastSoundId;
	private boolean playing;
	private boolean looping;
	public int baseLevel;
	int currentSoundId = 99;

	private int gain;

	public MidiBackgroundPlayer()
	{
		initLevel();
		loadPlayer();
	}

	private void initLevel()
	{
		try
		{
			baseLevel = 100;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setGain(int gain)
	{
		this.gain = gain;
	}

	/**
	 * A gain of zero or below never starts playback and only stops any current track; the
	 * volume argument is ignored, and currentSoundId takes soundId.
	 */
	public synchronized void play(boolean loop, int soundId, int volume)
	{
		if (this.gain > 0)
		{
			try
			{
				stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			playing = true;
			looping = loop;
			MidiBackgroundPlayer.lastSoundId = soundId;
			this.currentSoundId = MidiBackgroundPlayer.lastSoundId;

			try
			{
				if (player != null)
				{
					player.prefetch();

					VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
					vol.setLevel(80);

					if (looping)
					{
						// A loop count of -1 repeats indefinitely, while 1 plays the track once.
						player.setLoopCount(-1);
					}
					else
					{
						player.setLoopCount(1);
					}
					player.start();
				}
			}
			catch (MediaException mediaException)
			{
				playing = false;
				mediaException.printStackTrace();
			}
		}
		else
		{
			stop();
		}
	}

	public void stop()
	{
		playing = false;

		try
		{
			if (player != null)
			{
				player.stop();
				// Closing releases the old player's resources and stream; clearing the field lets
				// loadPlayer build a fresh player, because it only creates one when the field is null.
				player.close();
				player = null;
				loadPlayer();
			}
			this.currentSoundId = 99;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadPlayer()
	{
		try
		{
			if (player == null)
				player = Manager.createPlayer(
						getClass().getResourceAsStream("/18.mid"),
						"audio/midi");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
