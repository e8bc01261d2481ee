/*
 * Holds player settings, two ten-entry score tables and per-mode statistics, and persists them in
 * RMS record stores, each kept as a single record that is added on first save and overwritten
 * afterwards. Settings, stats and cell counts each go to their own store as a DataOutputStream
 * byte image, and each loader reads the fields back in the order its saver wrote them. The
 * constructor reads application properties that decide whether the game runs connected, and that
 * flag picks which cell store is used. Scores enter the tables through insertScore, and statistics
 * grow through addStat.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// manages game save file
final class SaveData implements Component
{
	//==============================================================================
	// VARIABLES
	//==============================================================================
	
	// Public.
	boolean inGame, musicOn, sfxOn;
	int speed, level, totalScore, bestScore;
	String playerName, playerTag, region;

	// Stats.
	int statTotals[], statCounts[], timeScores[], highScores[];
	String timeNames[], highNames[];
	
	// Options.
	boolean vibration, sound, tutorialDone, introSeen;
    int volume;

    String playerId, language, countryCode, notice, referrer;
	String lastUrl, httpUrl, deviceId, carrierCountry, lastCode, pendingUrl, revision, sessionKey;
	boolean adsEnabled, needsSave, muted;
	
	// System.
	private Game game;
	private MidiPlayer midi;
	
	
	//==============================================================================
	// CONSTRUCTORS
	//==============================================================================

	SaveData(Game game)
	{
		this.game = game;
		midi = game.midiPlayer;
		lastUrl = "";
		lastCode = "";
		revision = "0";
		// An httpURL property of "invalid", in any letter case, counts as absent.
		httpUrl = Spore.app.midlet.getAppProperty("httpURL");
		if (httpUrl != null && httpUrl.toLowerCase().equals("invalid"))
			httpUrl = null;

        String value = Spore.app.midlet.getAppProperty("dropArena");
        game.dropArena = (value != null && value.equals("true"));

        value = Spore.app.midlet.getAppProperty("connected");
        // Connected needs both a usable httpUrl and the connected property equal to exactly
        // "true"; when not connected, autoConnect is turned off as well.
        game.connected = (httpUrl != null && value != null && value.equals("true"));

        if (!game.connected)
            game.autoConnect = false;
        deviceId = Spore.app.midlet.getAppProperty("DeviceID");
        carrierCountry = Spore.app.midlet.getAppProperty("CarrierCountryID");
        game.websiteUrl = Spore.app.midlet.getAppProperty("WebsiteURL");
        if (httpUrl == null)
            game.connected = false;
    }
	
	
	//==============================================================================
	// METHODS
	//==============================================================================
	
	// writes save file.
	final boolean saveSettings()
	{
		RecordStore rs = null;
		try
		{
			ByteArrayOutputStream bs;
			DataOutputStream ds = new DataOutputStream((bs = new ByteArrayOutputStream()));
			// writeUTF throws on null, which the catch turns into a false return; the two names
			// get a fallback here so they cannot cause that.
			if (null == playerName)
				playerName = (null == game.defaultName) ? "" : game.defaultName;
			if (null == playerTag)
				playerTag = (null == game.defaultName) ? "" : game.defaultName;

			// The write order is the file format: loadSettings reads the same sequence, so adding,
			// removing or reordering a field means changing both.
			ds.writeBoolean(musicOn);
			ds.writeBoolean(sfxOn);
			// speed and level are stored as single bytes, so only their low 8 bits survive and
			// readByte returns them sign-extended: 200 reloads as -56.
			ds.writeByte(speed);
			ds.writeByte(level);
			ds.writeInt(totalScore);
			ds.writeInt(bestScore);
			ds.writeUTF(playerName);
			ds.writeUTF(playerTag);
			ds.writeBoolean(vibration);
			ds.writeBoolean(sound);
			ds.writeInt(volume);
			ds.writeBoolean(tutorialDone);
			ds.writeBoolean(introSeen);
			ds.writeUTF(region);
			ds.writeUTF(sessionKey);
			ds.writeUTF(language);
			ds.writeUTF(countryCode);
			ds.writeUTF(referrer);
			ds.writeBoolean(adsEnabled);
			ds.writeBoolean(muted);
			ds.writeUTF(lastUrl);
			ds.writeUTF(lastCode);
			ds.writeUTF(revision);
			
			byte[] data = bs.toByteArray();
			rs = RecordStore.openRecordStore("prefs.sav", true);

			// The first record added to a store gets id 1, which setRecord overwrites on later
			// saves.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);

			rs.closeRecordStore();
		}
		catch (Exception ex)
		{
			try { rs.closeRecordStore(); } catch (Exception ex1) { }
			return false;
		}
		return true;
	}
	

	// reads the save file
	final boolean loadSettings()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("prefs.sav", true);
			// An empty store means nothing was saved yet; the fields are left as they are and
			// false is returned.
			if (rs.getNumRecords() == 0)
			{
				try { rs.closeRecordStore(); } catch (Exception ex1) { }
				return false;
			}
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bs = new ByteArrayInputStream(data);
			DataInputStream ds = new DataInputStream(bs);
			musicOn = ds.readBoolean();
			sfxOn = ds.readBoolean();
			speed = ds.readByte();
			level = ds.readByte();
			totalScore = ds.readInt();
			bestScore = ds.readInt();
			playerName = ds.readUTF();
			playerTag = ds.readUTF();
			vibration = ds.readBoolean();
			sound = ds.readBoolean();
			volume = ds.readInt();
			tutorialDone = ds.readBoolean();
			introSeen = ds.readBoolean();
            region = ds.readUTF();
			sessionKey = ds.readUTF();
			language = ds.readUTF();
			countryCode = ds.readUTF();
			referrer = ds.readUTF();
			adsEnabled = ds.readBoolean();
			muted = ds.readBoolean();
			lastUrl = ds.readUTF();
			lastCode = ds.readUTF();
			revision = ds.readUTF();
			// An empty revision becomes "0", the value the constructor starts with.
			if (revision.length() == 0)
				revision = "0";
			try { rs.closeRecordStore(); } catch (Exception ex1) { }
		}
		catch (Exception ex)
		{
			try { rs.closeRecordStore(); } catch (Exception ex1) { }
			return false;
		}
		return true;
	}

	// resets to default
	final void resetState()
	{
		// Releases the music player before resetting; the defaults set here are not stored until
		// saveSettings runs.
		midi.release();
		inGame = false;
		musicOn = true;
		sfxOn = false;
		speed = 0;
		level = 0;
		totalScore = 0;
		bestScore = 0;
		playerName = game.defaultName;
		playerTag = game.defaultName;
		vibration = false;
		sound = false;
		tutorialDone = false;
		introSeen = false;
		volume = 5;
		language = "";
		countryCode = "";
		notice = "";
		referrer = "";
        sessionKey = "";
		adsEnabled = false;
		muted = false;
		needsSave = false;
	}
	
	
	// writes stats to file
	final void saveStats()
	{
		RecordStore rs = null;
		try
		{
			ByteArrayOutputStream bs;
			DataOutputStream ds = new DataOutputStream(bs = new ByteArrayOutputStream());
			// Layout: player id, 6 totals, 10 score/name pairs, 7 counts, then 10 time score/name
			// pairs; loadStats reads this order.
			ds.writeUTF(playerId);
			for(int i = 0; i < 6; i++)
				ds.writeInt(statTotals[i]);
			for(int i = 0; i < 10; i++)
			{
				ds.writeInt(highScores[i]);
				ds.writeUTF(highNames[i]);
			}
			for(int i = 0; i < 7; i++)
				ds.writeInt(statCounts[i]);
			for(int i = 0; i < 10; i++)
			{
				ds.writeInt(timeScores[i]);
				ds.writeUTF(timeNames[i]);
			}
			byte[] data = bs.toByteArray();
			rs = RecordStore.openRecordStore("stats.sav", true);
			if(rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		}
		catch(Exception ex) { try { rs.closeRecordStore(); } catch (Exception ex1) { } }
	}
	
	
	// reads all stats from file
	final boolean loadStats(boolean discard)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("stats.sav", true);
			if(rs.getNumRecords() == 0)
				return false;
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bs = new ByteArrayInputStream(data);
			DataInputStream ds = new DataInputStream(bs);
			playerId =  ds.readUTF();
			// With discard set, totals and counts are read past without replacing the in-memory
			// arrays, while the player id and both score tables still load.
			if(!discard)
				statTotals = new int[6];
			for(int i = 0; i < 6; i++)
				if(!discard)
					statTotals[i] = ds.readInt();
				else
					ds.readInt();
			highScores = new int[10];
			highNames = new String[10];
			for(int i = 0; i < 10; i++)
			{
				highScores[i] = ds.readInt();
				highNames[i] = ds.readUTF();
			}
			if(!discard)
				statCounts = new int[7];
			for(int i = 0; i < 7; i++)
				if(!discard)
					statCounts[i] = ds.readInt();
				else
					ds.readInt();
			timeScores = new int[10];
			timeNames = new String[10];
			for(int i = 0; i < 10; i++)
			{
				timeScores[i] = ds.readInt();
				timeNames[i] = ds.readUTF();
			}
		}
		catch(Exception ex)
		{
			return false;
		}
		finally
		{
			try { rs.closeRecordStore(); } catch (Exception ex1) { }
		}
		return true;
	}
	
	
	// adds score to local stats
	final int insertScore(int score, int sort)
	{
		// Returns the table position the score took, or -1; zero and negative scores never enter.
		if (score <= 0)
			return -1;
		if (sort == 0)
		{
			for (int i = 0; i < 10; i++)
			{
				// Tables stay in descending order and a tie goes above the existing entry:
				// inserting 500 into 900, 500, ... lands at index 1, shifting later entries down
				// one and dropping the last.
				if (score >= highScores[i])
				{
					for (int j = 9; j > i; j--)
					{
						highScores[j] = highScores[j-1];
						highNames[j] = highNames[j-1];
					}
					highScores[i] = score;
                    // The new entry's name starts as three dots.
                    highNames[i] = "...";
					return i;
				}
			}
			return -1;
		}
		// Any sort other than 0 uses the time table, with the same insertion rule.
		for (int j = 0; j < 10; j++)
		{
			if (score >= timeScores[j])
			{
				for (int k = 9; k > j; k--)
				{
					timeScores[k] = timeScores[k-1];
					timeNames[k] = timeNames[k-1];
				}
				timeScores[j] = score;
                timeNames[j] = "...";
                return j;
			}
		}
		return -1;
	}
	
	
	// resets local stats
	final void resetStats(int sort)
	{
		// sort 0 clears the totals, 1 the counts, and 2 both, plus the player id and both score
		// tables; the result is saved at once.
		if(sort == 0 || sort == 2)
			for(int i = 0; i < statTotals.length; i++)
				statTotals[i] = 0;
		if (sort == 1 || sort == 2)
			for(int i = 0; i < statCounts.length; i++)
				statCounts[i] = 0;
		if(sort == 2)
		{
			playerId = "";
			timeScores = new int[10];
			for(int i = 0; i < 10; i++)
			{
				timeScores[i] = 0;
                timeNames[i] = "...";
				highScores[i] = 0;
                highNames[i] = "...";
			}
		}
		saveStats();
	}


	// adds to stats
	final void addStat(int stat, int count, int additional)
	{
		int score = 0;
		// Mode 0 updates statTotals and mode 1 statCounts; index 5 and index 6 respectively
		// accumulate the points each call earns.
		if(game.gameMode == 0)
		{
			if(stat == 2)
			{
				// Stat 2 keeps a best value and scores 10 per unit only when beaten: raising it
				// from 4 to 7 adds 70.
				if(count > statTotals[stat])
				{
					statTotals[stat] = count;
					score = 10 * count;
				}
			}
			else
			{
				statTotals[stat] += count;
				if(stat == 0)
					score += additional;
				else
				if(stat == 3)
					score += 30;
			}
			statTotals[5] += score;
		}
		else
		if(game.gameMode == 1)
		{
			// In this mode stat 0 is overwritten with count rather than added to.
			if(stat == 0)
				statCounts[stat] = count;
			else
				statCounts[stat] += count;
			if(stat == 3)
				score += bonusTable[additional - 38];
			else
			if(stat == 1)
				score += 10;
			statCounts[6] += score;
		}
	}
	
	
	// saves cell data file
	final void saveCells()
	{
		RecordStore rs = null;
		try
		{
			ByteArrayOutputStream bs;
			DataOutputStream ds = new DataOutputStream(bs = new ByteArrayOutputStream());
			// The leading version byte is 1; loadCells rejects a store whose first byte is 0.
			ds.writeByte(1);
			// A short count, then key/count pairs taken in parallel from cellKeys and cellCounts.
			ds.writeShort(game.cellKeys.size());
			for(int i = 0; i < game.cellKeys.size(); i++)
			{
				String key = (String)game.cellKeys.elementAt(i);
				int count = ((Integer)game.cellCounts.elementAt(i)).intValue();
				ds.writeUTF(key);
				ds.writeInt(count);
			}

			byte[] data = bs.toByteArray();
			if(game.connected)
				rs = RecordStore.openRecordStore("cell_con.sav", true);
			else
				rs = RecordStore.openRecordStore("cell_loc.sav", true);

			if(rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			
			rs.closeRecordStore();
		}
		catch(Exception ex) { try { rs.closeRecordStore(); } catch (Exception ex1) { } }
	}


	// reads cell data file
	final boolean loadCells()
	{
		RecordStore rs = null;
		try
		{
			if(game.connected)
				rs = RecordStore.openRecordStore("cell_con.sav", true);
			else
				rs = RecordStore.openRecordStore("cell_loc.sav", true);

			if(rs.getNumRecords() == 0)
				return false;

			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bs = new ByteArrayInputStream(data);
			DataInputStream ds = new DataInputStream(bs);
            int version = ds.readByte();
			if(version == 0)
				return false;
			int length = ds.readShort();
			for(int i = 0; i < length; i++)
			{
				String key = ds.readUTF();
				int count = ds.readInt();
				// Entries are appended to whatever the vectors already hold.
				game.cellKeys.addElement(key);
				game.cellCounts.addElement(new Integer(count));
			}
		}
		catch(Exception ex)
		{
			return false;
		}
		finally
		{
			try { rs.closeRecordStore(); } catch (Exception ex1) { }
		}

		return true;
	}
}
