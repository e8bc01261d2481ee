/*
 * Plays one MIDI track at a time from byte arrays held in a 34-slot table indexed by track id,
 * which loadMidiData fills from resources named by the ids entries and which must be filled before
 * playTrack. playTrack releases any player holding a different track, builds a new Player from the
 * stored bytes, drives it through realize and prefetch, then starts it. release walks the player
 * back down through its states until it is closed. currentTrack is -1 whenever no track is held.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// plays background music from MIDI data
public final class MidiPlayer implements MusicIds
{
	//==============================================================================
	// VARIABLES
	//==============================================================================
	
	// Private.
	private byte[][] midiData = new byte[34][];
	private boolean looping;
	
	// System.
	Player player;
	Game game;
	
	// State.
	boolean ready;
	int currentTrack;
	
	
	//==============================================================================
	// CONSTRUCTORS
	//==============================================================================
	 
	public MidiPlayer(Game game)
	{
		this.game = game;
		ready = false;
		currentTrack = -1;
		looping = false;
	}


	//==============================================================================
	// METHODS
	//==============================================================================
	 
	final void playTrack(int trackId, boolean repeat)
	{
		// Skipped when not in game, for id -1, or when a player is already started and the
		// requested id is not higher: with track 3 playing, a request for 2 or 3 does nothing.
		if ((!game.saveData.inGame) || (-1 == trackId) || ((trackId <= currentTrack) && (null != player) && (Player.STARTED == player.getState())))
			return;
		looping = false;
		
		if (currentTrack != trackId) // if track differs from current one
		{
			release();
			currentTrack = trackId;
			preparePlayer(currentTrack); // prepare player
			
			if ((null == player) || (Player.PREFETCHED != player.getState()))
				return;
			
			((VolumeControl) player.getControl("VolumeControl")).setLevel(60); // set volume
		}
		
		
		try // set number of loops
		{
			// looping is cleared just above, so this always asks for a single play-through.
			player.setLoopCount(looping ? -1 : 1);
		} catch (Exception e) { }
		
		// start playing
		if ((null != player) && (Player.PREFETCHED == player.getState()))
		{
			try
			{
				player.start();
			}
			catch (Exception e)
			{
				release();
			}
		}
	}

	final void stop()
	{
		if (null == player)
			return;
		try { player.stop(); } catch (Exception e) { }
	}

	final void release()
	{
		currentTrack = -1;
		if (null == player)
			return;
		if (Player.STARTED == player.getState())
		{
			try { player.stop(); } catch (Exception e) { }
			// Stopping may not take effect at once, so it is retried every 10 ms until the player
			// reports PREFETCHED; deallocate and close below wait the same way.
			while (Player.PREFETCHED != player.getState())
			{
				try { Thread.sleep(10); } catch (Exception e) { }
				try { player.stop(); } catch (Exception e) { }
			}
		}
		if (Player.PREFETCHED == player.getState())
		{
			try { player.deallocate(); } catch (Exception e) { }
			while (Player.REALIZED != player.getState())
			{
				try { Thread.sleep(10); } catch (Exception e) { }
				try { player.deallocate(); } catch (Exception e) { }
			}
		}
		if (Player.REALIZED == player.getState() || Player.UNREALIZED == player.getState())
		{
			try { player.close(); } catch (Exception e) { }
			while (Player.CLOSED != player.getState())
			{
				try { Thread.sleep(10); } catch (Exception e) { }
				try { player.close(); } catch (Exception e) { }
			}
		}
		player = null;
	}

	private void preparePlayer(int trackId)
	{
		try { player = Manager.createPlayer(new ByteArrayInputStream(midiData[trackId]), "audio/midi"); } catch (Exception e) { }
		if (null == player)
			return;
		try { player.realize(); } catch (Exception e) { }
		if ((null != player) && (Player.REALIZED == player.getState()))
			try { player.prefetch(); } catch (Exception e) { }
	}
	
	
	final void loadMidiData()
	{
		// Slots whose id is -1 stay null.
		for (int i = 0; i < 34; i++)
			if (ids[i] != -1)
				midiData[i] = Game.readResource("/" + ids[i] + ".mid");
	}
}
