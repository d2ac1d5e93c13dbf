/*
 * Plays cached MMAPI players by index, repeating a sound a given number of times or indefinitely.
 * The static block records whether MP3 or AMR playback is reported, which sets the order in which
 * createPlayer tries file formats. play stores a request in nextPlayer and playPending; in modes 0
 * to 2 a low-priority worker thread waits on lock and passes it to startPlayer, retrying every 10
 * ms while it is refused, whereas modes 3 and 4 call startPlayer directly. currentPlayer is the
 * player stop acts on, ready must be true before play accepts requests, and release ends the
 * worker.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer implements Runnable, PlayerListener {
	private static int MODE_IDLE = 0;
	private static int MODE_SINGLE = 1;
	private static int MODE_QUEUE = 2;
	private static int MODE_THREADED = 3;
	private static int MODE_MAX = 4;
	private static int mode = 0;
	private static boolean reuseActive = false;
	private Thread worker = null;
	private boolean playPending = false;
	private Player[] players;
	private Player currentPlayer;
	private Player nextPlayer;
	private int loopCount = 1;
	private boolean running;
	private static MIDlet midlet;
	private static boolean mp3Supported= false, amrSupported= false;
	public static boolean ready = false;
	public static boolean vibrateEnabled = false;
	/**
	 * Monitor for the worker's wait and notify, also guarding nextPlayer and playPending as a
	 * pair.
	 */
	private Object lock = new Object();
	
	static {
		try {
			// pick optimal player set for platform
			String[] s;
			mp3Supported = false;
			amrSupported = false;
			if((s = Manager.getSupportedContentTypes(null)) != null) {
				for(int i = 0; i < s.length; i++) {
					if(s[i] != null) {
						if(s[i].equals("audio/mpeg")) mp3Supported = true; else if(s[i].equals("audio/amr")) amrSupported = true;
					}
				}
			}
		} catch (Throwable t) {
			mp3Supported = false;
			amrSupported= false;
		}
	}
	
	public SoundPlayer(MIDlet m, Canvas c, String[] resNames, int playMode, boolean reuse) {
		midlet = m;
		mode = playMode;
		if(playMode<0||mode>MODE_MAX) mode = 0;
		reuseActive = reuse;
		this.players = new Player[resNames.length];
		// An entry stays null when no format could be created, and play then returns -1 for that
		// index.
		for(int i = 0; i < resNames.length; i++) this.players[i] = createPlayer(resNames[i]); // cache players
		// Only modes 0, 1 and 2 get a worker thread; modes 3 and 4 start players on the caller's
		// thread.
		if(mode < MODE_THREADED) {
			running = true;
			worker = new Thread(this);
			worker.setPriority(Thread.MIN_PRIORITY);
			worker.start();
		}
	}
	
	private void notifyWorker() {
		synchronized(lock) {
			lock.notify();
		}
	}
	
	public final void run() {
		while(running) {
			if(!playPending) {
				synchronized(lock) {
					try {
						// Checked again under the lock, so a notify that came after the check above
						// is not lost.
						if(!playPending && running) lock.wait();
					} catch (InterruptedException intException) {}
				}
				// release clears running and notifies, so the thread ends here instead of starting
				// another sound.
				if(!running) return;
			}
			if(playPending) {
				Player p = nextPlayer;
				// A refused start leaves playPending true, so the next cycle tries again.
				if(startPlayer(p)) {
					synchronized(lock) {
						// A newer request made while p was starting stays pending.
						if(nextPlayer == p) {
							playPending = false;
							nextPlayer = null;
						}
					}
				}
			}
			
			// short pause between cycles
			try {
				Thread.sleep(10L);
			} catch (InterruptedException intException) {}
		}
	}
	
	public final void playerUpdate(Player aPlayer, String event, Object eventData) {
		// automatically repeating for n/infinite times
		if(event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED)) {
			// loopCount -1 repeats forever; otherwise it counts plays left. For a count of 3, the
			// first end leaves 2 and replays, the second leaves 1 and replays, the third leaves 0
			// and stops, giving three plays.
			if(loopCount == -1 || --loopCount > 0) {
				try {
					nextPlayer = aPlayer;
					playPending = true;
					if(mode > MODE_QUEUE) startPlayer(nextPlayer); // no worker thread in these modes
					else notifyWorker();
				} catch (Exception playFailedException) {}
			}
		}
	}
	
	private Player createPlayer(String fileName) {
		Player thePlayer = null;
		int index = 0;
		
		// stream + format priority varies for format support of platform
		String[] types = {
			"audio/midi",
			"audio/mmf",
			"audio/mpeg",
			"audio/amr",
            "audio/x-wav"
		};
		
		String[] ext = {
			".mid",
			".mmf",
			".mp3",
			".amr",
            ".wav"
		};
		
		// Reported MP3 support puts .mp3 first; otherwise reported AMR support puts .amr first;
		// without either, MIDI leads.
		if(mp3Supported) {
			types = new String[] {
				"audio/mpeg",
				"audio/midi",
				"audio/amr",
                "audio/x-wav",
				"audio/mmf"
			};
			ext = new String[] {".mp3", ".mid", ".amr", ".wav", ".mmf"};
		} else {
			if(amrSupported) {
				types = new String[] {
					"audio/amr",
		            "audio/midi",
		            "audio/x-wav",
					"audio/mmf",
					"audio/mpeg"
				};
				ext = new String[] {".amr", ".mid", ".wav", ".mmf", ".mp3"};
			}
		}
        
		while(thePlayer == null && index < types.length) {
			try {
				thePlayer = Manager.createPlayer(getClass().getResourceAsStream(fileName + ext[index]), types[index]);
                // Only modes 0 and 4 prefetch up front; the others prefetch in startPlayer and
                // deallocate in stop.
                if(mode == MODE_IDLE || mode == MODE_MAX) thePlayer.prefetch();
				thePlayer.realize();
			} catch (Exception playerEx) {}
			++index;
		}
		return thePlayer;
	}
	
	public final int play(int playerIndex, int count) {
		// Returns -1 before ready is set or for an index with no player.
		if(!ready||players[playerIndex]== null) return -1;
		// Mode 1 plays one sound at a time, so the current one is stopped and released first.
		if(mode == MODE_SINGLE) stop();
		loopCount = count;
		synchronized(lock) {
			nextPlayer = players[playerIndex];
			playPending = true;
		}
		if(mode > MODE_QUEUE) { // no worker thread in these modes
            if(!startPlayer(nextPlayer)) return -1;
		} else {
			notifyWorker();
		}
		return playerIndex;
	}
	
	private boolean startPlayer(Player aPlayer) {
		// if sound resource busy, play() scheduled for retry
		if(!reuseActive && currentPlayer != null && currentPlayer.getState() == Player.STARTED) return false;
		// Mode 1 deallocates on every stop, so the player is prefetched again before each start.
		if(mode == MODE_SINGLE) {
			try {
				aPlayer.prefetch();
			} catch (Exception ex) {
				// On failure currentPlayer is set to the failed player so stop releases its
				// resources.
				currentPlayer = aPlayer;
				stop();
				return false;
			}
		} else {
			if(mode == MODE_QUEUE || mode == MODE_THREADED) {
				// Replaying the current player rewinds it to the start; switching players stops
				// and deallocates the old one and prefetches the new.
				if(aPlayer == currentPlayer) {
					if(aPlayer.getState() == Player.STARTED) {
						try {
							aPlayer.stop();
							aPlayer.setMediaTime(0); // rewind
						} catch (Exception ex) {
							currentPlayer = aPlayer;
							stop();
							return false;
						}
					}
				} else { // need to deallocate current for another player
					stop();
					try {
						aPlayer.prefetch();
					} catch (Exception ex) {
						currentPlayer = aPlayer;
						stop();
						return false;
					}
				}
			}
		}
		try {
			// these modes repeat through playerUpdate() instead of setLoopCount()
			if(mode == MODE_SINGLE || mode == MODE_QUEUE) {
				try {
					// A listener is only needed when the sound repeats; removing it first keeps it
					// from being registered twice.
					if(loopCount == -1 || loopCount> 1) {
						aPlayer.removePlayerListener(this);
						aPlayer.addPlayerListener(this);
					}
				} catch (Exception e) {}
			} else {
				// Modes 0, 3 and 4 let the player loop by itself; MMAPI treats -1 as looping
				// indefinitely.
				aPlayer.setLoopCount(loopCount);
			}
			aPlayer.start();
			currentPlayer = aPlayer;
			return true;
		} catch (Exception playFailedException) {
			currentPlayer = aPlayer;
			stop();
			return false;
		}
	}
	
	public final void stop() {
		playPending = false;
		if(currentPlayer!= null) {
			// to stop further looping done
			// in playerUpdate() automatically this must be reset to 1
			loopCount= 1;
			if(mode == MODE_SINGLE || mode == MODE_QUEUE) {
				currentPlayer.removePlayerListener(this);
			}
			if(currentPlayer.getState() == Player.STARTED) {
				try {
					currentPlayer.stop();
				} catch (MediaException ex) {}
			}
			// Modes 1 to 3 free the player's resources, which is why startPlayer prefetches again
			// in those modes.
			if(mode == MODE_SINGLE || mode == MODE_QUEUE || mode == MODE_THREADED) {
				if(currentPlayer.getState() == Player.PREFETCHED) {
					currentPlayer.deallocate();
				}
			}
			currentPlayer = null;
		}
	}
	
	public final void release() {
		stop();
		running = false;
		for(int i= 0; i < players.length; i++) {
			if(players[i]!= null) {
				try {
					if(players[i].getState() == Player.STARTED) players[i].stop();
					if(players[i].getState() == Player.PREFETCHED) players[i].deallocate();
					if(players[i].getState() == Player.REALIZED || players[i].getState() == Player.UNREALIZED) players[i].close();
				} catch (Exception meNoWorry) {}
			}
			players[i] = null;
		}
		currentPlayer = nextPlayer = null;
		players = null;
		if(worker != null) {
			try {
				playPending = false;
				// Wakes the worker so it sees running false and exits.
				notifyWorker();
			} catch(Exception e) {}
			worker = null;
		}
		System.gc();
	}
	
	public final void setPriority(String sPri) {
		int pri = 0;
		if(sPri.equals("NORM_PRIORITY")) pri = Thread.NORM_PRIORITY;
		else if(sPri.equals("MIN_PRIORITY")) pri = Thread.MIN_PRIORITY;
		else if(sPri.equals("MAX_PRIORITY")) pri = Thread.MAX_PRIORITY;
		else return;
		if(worker != null) worker.setPriority(pri);
	}
	
	public static void vibrate(int pLen) {
		if(vibrateEnabled) {
			// midlet is set by the constructor, so vibration is skipped before any SoundPlayer
			// exists.
			if (midlet == null) return;
			try {
				Display.getDisplay(midlet).vibrate(pLen);
			} catch (Exception e) {}
		}
	}
}
