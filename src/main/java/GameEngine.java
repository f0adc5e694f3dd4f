/*
 * Base class for a MIDP game. It owns the canvas and one game thread that calls onUpdate about
 * every 100 ms until it returns false, then destroys the MIDlet. Subclasses supply onInit,
 * onPause, onUpdate and drawEmpty. The drawing helpers use the Graphics that paint holds only
 * while it runs, together with a clip stack, tiled backgrounds and bitmap-font text taken from
 * image banks looked up by uid. Input arrives as bits in keyState, which the loop snapshots once
 * per frame; resources come from one archive of length-prefixed entries, and save data goes
 * through a static buffer with a header and XOR checksum kept in a record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameEngine implements Runnable
{
    /**
     * Created on the first start call; once it exists, later start calls resume instead of
     * initialising again.
     */
    private GameCanvas canvas = null;

    /**
     * Set by the constructor, so getInstance returns the most recently built engine.
     */
    private static GameEngine instance = null;

    /**
     * Non-null only inside paint, so every drawing helper here must be reached from paint or
     * drawEmpty.
     */
    public Graphics graphics = null;

    /**
     * While true the run loop idles in 100 ms sleeps; requestRepaint sets it and start clears it.
     */
    public boolean paused = false;

    /**
     * True for exactly one onUpdate call after the loop leaves a pause, so the update can react to
     * the resume.
     */
    public boolean resumed = false;

    public boolean started = false;

	public static Thread gameThread = null;

	private int messageTextId;

	private int messageFont;

	private Sprite imageBank;

	private String texts[];

	public GameEngine()
	{
        new TileFlags();
		imageBank = null;
		texts = null;
		random = new Random();
		imageBanks = new Vector();
		activeImageBank = null;
		keyState = 0;
		lastKeyState = 0;
		prevKeyState = 0;
		// Ten saved clip rectangles of x, y, width and height; clipDepth indexes the current one.
		clipStack = new int[10][4];
		nextUid = 0;
		keyNames = new String[12];
		// The index into this table is the key bit number; -1 marks a slot with no game action, so
		// initKeyNames leaves its name null.
		keyGameActions = (new int[] {
            -1, 2, 5, 1, 6, 8, 9, 10, 11, 
            12, -1, -1, -1
        });
		// Scanned only on a full-screen canvas, to find further key names that map to the same
		// game actions.
		keyCodes = (new int[] {
            48, 49, 50, 51, 52, 53, 54, 55, 56, 
            57, 35, 42
        });
		anyKeyPressed = false;
		soundPlayer = null;
		messageTextId = -1;
		messageFont = -1;
		instance = this;
        loadTexts();
	}

	private void loadTexts()
	{
        try
        {
            InputStream in = null;
            in = getClass().getResourceAsStream("text.utf");
            DataInputStream dis = new DataInputStream(in);
            // The text resource must hold exactly 151 UTF entries; a read failure is swallowed and
            // leaves every later entry null, so getText can return null.
            texts = new String[151];
            for(int i=0; i<151; i++)
                texts[i] = dis.readUTF();
            dis.close();

        } catch(Exception e) { }
	}

	public final String getText(int id)
	{
		return texts[id];
	}

	public final String getVersion()
	{
		return TowerMIDlet.getInstance().getAppProperty("MIDlet-Version");
	}

	public final void start()
	{
        // A repeat call only resumes: if paused it shows the canvas again and clears paused, which
        // releases the run loop's wait, then repaints.
        if(canvas != null)
        {
            if(paused)
            {
                canvas.show();
                this.paused = false;
            }

            canvas.repaint();
            return;
        }
        canvas = new GameCanvas();

        canvas.show();
		// Key names and started are set before onInit, and the thread starts only after onInit
		// returns, so onUpdate never runs before initialisation.
		initKeyNames();
		started = true;
        onInit();
        gameThread = new Thread(this);
        gameThread.start();

	}

	public final void stop(boolean flag)throws MIDletStateChangeException
	{
        started = false;
        // Sound is stopped and disabled before onPause runs.
        stopSound();
        setSoundEnabled(false);
        onPause();
	}
 
	public final void requestRepaint()
	{
        // Setting paused also holds the run loop in its wait until start is called again.
        paused = true;
        canvas.repaint();
	}

	public static final GameEngine getInstance()
	{
	        return instance;
	}

	public final void paint(Graphics g)
	{
        graphics = g;

		// A negative message id means no message screen is set, so the subclass draws; otherwise
		// the screen is cleared to colour 0 and the message is drawn centred in the chosen font
		// bank.
		if(messageTextId < 0)
			drawEmpty();
        else
		{
			resetClip();
			setColor(0);
			fillClip();
			setImageBank(messageFont);
			drawAlignedString(getText(messageTextId), 0);
		}
		// Drawing calls made outside paint then see a null graphics rather than a stale one.
		graphics = null;
    }

	public final void run()
	{
        boolean running = true;
        int frameTime = 0;
        do
        {
            if(!running)
                break;
            if(paused)
            {
                // Polls every 100 ms; running is still true here, so only start clearing paused
                // ends this wait.
                do
                {
                    if(!paused || !running)
                        break;
                    try { Thread.sleep(100L);
                    } catch(InterruptedException _ex) {}
                } while(true);
                this.resumed = true;
                canvas.show();
            }
            // Keys are snapshotted once per frame, so isKeyJustPressed compares this frame with
            // the previous one even if keys change during onUpdate.
            int k = keyState;
            prevKeyState = lastKeyState;
            lastKeyState = k;
            long frameStart = System.currentTimeMillis();
            // A false result skips the refresh and ends the loop, after which the MIDlet is
            // destroyed.
            running = onUpdate();
            this.resumed = false;
            if(!running)
                continue;

            canvas.refresh();
			frameTime = (int)(System.currentTimeMillis() - frameStart);
			// Frames are padded to 100 ms, about ten per second: a 30 ms frame sleeps 70 ms, and a
			// frame over 100 ms starts the next one at once.
			int sleepTime = 100 - frameTime;
			if(sleepTime > 0)
			{
			    try
			    {
					Thread.sleep(sleepTime);
				}
				catch (Exception ex) {}
		    }
	    } while(true);
        try
        {
            TowerMIDlet.getInstance().destroyApp(true);
            TowerMIDlet.getInstance().notifyDestroyed();

        } catch(MIDletStateChangeException _ex) { }

		return;
	}

	public final int nextRandom(int i)
	{
		// Uses the low 16 random bits as a fraction of 65536 scaled by i, giving 0 to i-1 for i
		// from 1 to 32768; for i = 10 and bits 0x8000 the result is 327680 >> 16 = 5.
		return ((random.nextInt() & 0xffff) * i)>>16;
	}

	public abstract void onInit();

	public abstract void onPause();

	public abstract boolean onUpdate();

	public abstract void drawEmpty();

	public final int getScreenWidth()
	{
		return canvas.getCanvasWidth();
	}

	public final int getScreenHeight()
	{
        return canvas.getCanvasHeight();
	}

	public final void setColor(int i)
	{
		graphics.setColor(i);
	}

	public final void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	public final void resetClip()
	{
		// Returning to depth 0 discards any pushed clips, and the origin goes back to the screen
		// corner.
		clipDepth = 0;
		setClipRect(0, 0, getScreenWidth(), getScreenHeight());
		setOrigin(0, 0);
	}

	public final void setClipRect(int i, int j, int k, int l)
	{
		// Writes the slot at the current depth, so restoreClip later returns to whatever rectangle
		// was stored one level below.
		clipStack[clipDepth][0] = i;
		clipStack[clipDepth][1] = j;
		clipStack[clipDepth][2] = k;
		clipStack[clipDepth][3] = l;
		graphics.setClip(i, j, k, l);
	}

	public final void setOrigin(int x, int y)
	{
		// Translates by the difference from the current offset, so x and y are absolute rather
		// than added to the last origin.
		graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
	}

	public final int getClipX()
	{
		return clipStack[clipDepth][0];
	}

	public final int getClipY()
	{
		return clipStack[clipDepth][1];
	}

	public final int getClipWidth()
	{
		return clipStack[clipDepth][2];
	}

	public final int getClipHeight()
	{
		return clipStack[clipDepth][3];
	}

	public final void pushClip(int i, int j, int k, int l)
	{
		clipDepth++;
		// At depth 10 or more only the counter moves; the rectangle is neither stored nor applied.
		if(clipDepth >= 10)
			return;
		setClipRect(i, j, k, l);
	}

	public final void saveClipState()
	{
		// Moves to a fresh slot without changing the clip, so setClipRect calls made afterwards
		// overwrite that slot and restoreClip brings back the rectangle in force before.
		clipDepth++;
	}

	public final void restoreClip()
	{
		if(clipDepth > 0)
		{
			clipDepth--;
			setClipRect(clipStack[clipDepth][0], clipStack[clipDepth][1], clipStack[clipDepth][2], clipStack[clipDepth][3]);
		}
	}

	public final void fillClip()
	{
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
	}

	private int positiveMod(int i, int j)
	{
		// Keeps the result positive for negative input: i = -5 and j = 16 give 16 - 5 = 11.
		if(i >= 0)
			return i % j;
		else
			return j - -i % j;
	}

	public final void drawTiles(int i, int j)
	{
		if(activeImageBank == null)
			return;
		// Frame 0's properties 2 and 3 of the active bank are used as the tile width and height.
		int k = getFrameValue(0, 2);
		int i1 = getFrameValue(0, 3);
		int j1 = getClipX();
		int k1 = getClipY();
		int l1 = getClipWidth();
		int i2 = getClipHeight();
		// Tiling starts one tile before the aligned position so that partly visible tiles are
		// covered: with tile width 16, clip x 0 and offset i = 5, positiveMod gives 5 and the
		// first column starts at -11.
		int j2 = j1 + positiveMod(i - j1, k) - k;
		int k2;
		int l2 = k2 = k1 + positiveMod(j - k1, i1) - i1;
		int i3 = j2;
		// The per-tile setClipRect calls then use a spare slot, and restoreClip afterwards puts
		// back the caller's clip.
		saveClipState();
		do
		{
			if(l2 >= k1 + i2)
				break;
			do
			{
				if(i3 >= j1 + l1)
					break;
				int j3 = i3;
				int k3 = l2;
				int l3 = k;
				int i4 = i1;
				int j4 = 0;
				int k4 = 0;
				// A tile crossing the clip's left or top edge is narrowed to its visible part and
				// its frame is drawn shifted back by the cut; the tile at -11 gets a 5 pixel wide
				// clip at 0 with the frame drawn at -11.
				if(j3 < j1)
				{
					l3 -= j1 - j3;
					j4 += j1 - j3;
					j3 = j1;
				}
				if(k3 < k1)
				{
					i4 -= k1 - k3;
					k4 += k1 - k3;
					k3 = k1;
				}
				if(j3 + l3 > j1 + l1)
					l3 = (j1 + l1) - j3;
				if(k3 + i4 > k1 + i2)
					i4 = (k1 + i2) - k3;
				if(l3 > 0 && i4 > 0)
				{
					setClipRect(j3, k3, l3, i4);
					activeImageBank.drawFrame(j3 - j4, k3 - k4, 0);
				}
				i3 += k;
			} while(true);
			i3 = j2;
			l2 += i1;
		} while(true);
		restoreClip();
	}

	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void setImageBank(int imageBankId)
	{
		if(imageBankId == -1)
			imageBank = null;
		else
		{
			imageBank = findImageBank(imageBankId);
			// Frame 0 property 7 gives the line height used for vertical alignment; a uid that
			// matches no bank leaves imageBank null and the height at 1.
			fontHeight = imageBank != null ? imageBank.getFrameValue(0, 7) : 1;
		}
	}

	// maps a character to its glyph frame; lower case shares the upper case glyphs
	private byte toGlyphIndex(char c)
	{
		// Space maps to 0, which callers treat as a 2 pixel gap with no glyph; 'a' (97) and 'A'
		// (65) both become 33.
		if((c = (char)(c - 32)) > '@')
			c = (char)(c - 32);
		return (byte)c;
	}

	public final int stringWidth(String s)
	{
		if(imageBank == null)
			return 0;
		int i = 0;
		for(int j = 0; j < s.length(); j++)
		{
			byte byte0;
			// Advances exactly as drawStringAt does, so the measured width matches what is drawn.
			if((byte0 = toGlyphIndex(s.charAt(j))) == 0)
				i += 2;
			else
				i += imageBank.getFrameValue(byte0, 2);
		}

		return i;
	}

	public final void drawAlignedString(String s, int anchor)
	{
		int w = stringWidth(s);
		int h = fontHeight;
		int x;
		int y;
        // Bit 4 aligns left and 8 right, bit 1 top and 2 bottom, and with neither bit the text is
        // centred, so anchor 0 centres both ways; width 60 in a 176 wide clip starts at x 58.
        if((anchor & 4) != 0)
			x = 0;
		else if((anchor & 8) != 0)
			x = getClipWidth() - w;
		else
			x = (getClipWidth() - w) / 2;
		if((anchor & 1) != 0)
			y = 0;
		else if((anchor & 2) != 0)
			y = getClipHeight() - h;
		else
			y = (getClipHeight() - h) / 2;
		drawStringAt(getClipX() + x, getClipY() +  y, s);
	}

	public final void drawStringAt(int x, int y, String s)
	{
		if(imageBank == null)
			return;
		for(int i = 0; i < s.length(); i++)
		{
			byte byte0;
			if((byte0 = toGlyphIndex(s.charAt(i))) == 0)
				x += 2;
			else
			{
				imageBank.drawFrame(x, y, byte0);
				x += imageBank.getFrameValue(byte0, 2);
			}
		}
	}

	public final void drawStringCentered(int y, String s)
	{
		// Centres within the clip width but measures from x 0, not from the clip's left edge.
		drawStringAt((getClipWidth() - stringWidth(s)) / 2, y, s);
	}

	private int getResourceSize(String fileName)
	{
		try
		{
			InputStream is = null;
			// The size is found by reading the whole resource one byte at a time; a missing
			// resource yields 0.
			if((is = fileName.getClass().getResourceAsStream(fileName)) != null)
			{
				int size = 0;
				while(is.read() != -1)
					size++;

				try
				{
					is.close();

				}catch(Exception ex) { System.err.println("exception while closing"); }
				return size;
			}

		}
		catch(Exception ex)
		{
			System.err.println("file not found");
		}
		return 0;
	}

	private boolean readFully(InputStream i, byte input[])
	{
		int total = 0;
		int j = 0;
		try
		{
			do
			{
				// Repeats because a single read may return fewer bytes than asked; returns true
				// once the array is full.
				j = i.read(input, total, input.length - total);
				total += j;
				if(total == input.length)
					return true;
			}while(j != -1 && total <= input.length);
				return false;
		}
		catch(Exception _ex)
		{
			return false;
		}
	}

	// the archive is a sequence of entries, each a 4 byte length followed by its data
	private byte[] readByteArrayFromArchive(InputStream i, int index)
	{
		if(isArchived())
		{
			try
			{
				do
				{
				    // Each length is four bytes, most significant first. Index counts down, so for
				    // index 2 entries 0 and 1 are skipped and entry 2 is returned; a zero length
				    // returns null.
				    int len = (((i.read() << 24) + (i.read() << 16) + (i.read() << 8) + i.read()));
					index--;

					if(index < 0)
					{
						byte result[] = null;
					    if(len > 0)
					    {
    					    result = new byte[len];
	                        readFully(i, result);
				       	}
         				i.close();
						return result;
					}

					// skip may pass fewer bytes than asked, so it repeats until the whole entry is
					// passed.
					for(; len > 0; len -= i.skip(len));
				} while(true);

			}	catch(Exception _ex)
			{
            }
		}
		return null;
	}

	private short[] readShortArrayFromArchive(InputStream is, int index)
	{
		if(isArchived())
		{
			try
			{
				do
				{
				    int length = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
					index--;

					if(index < 0)
					{
                        // The stored length is in bytes, so it is halved to a count of 16-bit
                        // values, each read high byte first.
                        length >>= 1;
                        short result[] = null;
                        if(length > 0)
                        {
                            result = new short[length];
                            for(int i = 0; i < length; i++)
                                result[i] = (short)((is.read() << 8) + is.read());

						}
                        is.close();
                        return result;
					}

				    for(; length > 0; length -= is.skip(length));

				} while(true);
			}
			catch(Exception _ex) { }
		}
        return null;
	}

	public final byte[] loadByteArray(int arrayId)
	{
		// isArchived returns true, so both loaders read from /archive.dat and arrayId is the
		// entry's position in it.
		if(!isArchived())
		{
			String fileName = null;
			if((fileName = getResourceName(arrayId)) != null)
			{
				try
				{
					int fileSize = 0;
					if((fileSize = getResourceSize(fileName)) > 0)
					{
						byte result[] = new byte[fileSize];
						DataInputStream dis;
						(dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName))).readFully(result, 0, result.length);
						try
						{
							dis.close();
						}
						catch(IOException ex) { }
						return result;
					}
				}
				catch(IOException e)
				{
					System.err.println(e.getMessage() + ", error loading : " + fileName);
				}
			}
			return null;
		} else
		{
			// A new stream is opened for each load, so every lookup scans from the start of the
			// archive.
			return readByteArrayFromArchive(instance.getClass().getResourceAsStream("/archive.dat"), arrayId);
		}
	}

	public final short[] loadShortArray(int arrayId)
	{
		if(!isArchived())
		{
			String fileName = null;

			if((fileName = getResourceName(arrayId)) != null)
			{
				try
				{
					int fileSize = 0;
					if((fileSize = getResourceSize(fileName)) > 0)
					{
						short result[] = new short[fileSize];
			    		DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
						for(int i = 0; i < fileSize / 2; i++)
							result[i] = dis.readShort();

						try
						{
							dis.close();
						}
						catch(IOException ex) { }
						return result;
					}
				} catch(IOException e)
				{
					System.err.println(e.getMessage() + ", error loading : " + fileName);
				}
			}
			return null;
		} else
		{
			return readShortArrayFromArchive(instance.getClass().getResourceAsStream("/archive.dat"), arrayId);
		}
	}

	public final int openImageBank(int id)
	{
		int definition[] = getImageBankInfo(id);
		// A uid is used up even when the type is unknown and -1 is returned.
		int uid = nextUid++;
		// Type 1 builds a bank from id alone, type 2 from id and the following entry id + 1, and
		// type 3 from the two sizes in the packed definition.
		switch(definition[0])
		{

		case 1:
			imageBanks.addElement(new Sprite(uid, id));
			break;

		case 2:
			imageBanks.addElement(new Sprite(uid, id, id + 1));
			break;

		case 3:
			imageBanks.addElement(new Sprite(uid, id, definition[1], definition[2], 0, 0));
			break;

		default:
			return -1;

		}
		return uid;
	}

	public final int openImageBankRemap(int id, int referencePaletteId, int teamPalettesId, int paletteNumber)
	{
		// Only type 2 banks can be remapped; the palette arguments go to Sprite together with the
		// id and id + 1 entries.
		int definition[] = getImageBankInfo(id);
		int uid = nextUid++;
		switch(definition[0])
		{

		case 2:
			imageBanks.addElement(new Sprite(uid, id, id + 1, referencePaletteId, teamPalettesId, paletteNumber, 0));
			return uid;

		default:
			return -1;

		}
	}

	public final void closeImageBank(int uid)
	{
		// The active bank is cleared first, even for -1 or an unknown uid, so useImageBank must be
		// called again before drawing.
		useImageBank(-1);
		if(uid == -1)
			return;
		for(int i = 0; i < imageBanks.size(); i++)
			if(((Sprite)imageBanks.elementAt(i)).uid == uid)
			{
				imageBanks.removeElementAt(i);
				return;
			}

	}

	private Sprite findImageBank(int uid)
	{
		if(uid == -1)
			return null;
		for(int i = 0; i < imageBanks.size(); i++)
		{
			Sprite bank;
			if((bank = (Sprite)imageBanks.elementAt(i)).uid == uid)
				return bank;
		}

		return null;
	}

	public final void useImageBank(int uid)
	{
		activeImageBank = findImageBank(uid);
	}

	public final void drawFrame(int x, int y, int frameId)
	{
		// Frame ids are masked to 16 bits, so any higher bits packed into the id are ignored.
		if(activeImageBank != null)
			activeImageBank.drawFrame(x, y, frameId & 0xffff);
	}

	public final void setFrame(int frameId)
	{
		if(activeImageBank != null)
			activeImageBank.drawCentered(frameId & 0xffff);
	}

	public final int getFrameValue(int frameId, int property)
	{
		if(activeImageBank != null)
			return activeImageBank.getFrameValue(frameId & 0xffff, property);
		else
			return 0;
	}

	public final boolean isKeyJustPressed(int key)
	{
		// True only on the first frame a key bit is set after being clear in the previous
		// snapshot.
		if((lastKeyState & 1 << key) != 0 && (prevKeyState & 1 << key) == 0)
			return true;
		else
			return false;
	}

	public final void initKeyNames()
	{
		String keyLabels[] = new String[12];
		String keyAltsLabels[] = new String[12];
		// Slot 0 is skipped, so getKeyName(0) always returns null.
		for(int i = 1; i < 12; i++)
		{
			int gameAction;
			if((gameAction = keyGameActions[i]) != -1)
			{
				int kc = canvas.getKeyCode(gameAction);
				keyLabels[i] = canvas.getKeyName(kc);
			}
		}

		if(canvas.isFullScreen())
		{
			for(int i = 0; i < keyCodes.length; i++)
			{
				int keyCode = keyCodes[i];
				int gameAction = canvas.getGameAction(keyCode);

				for(int k = 0; k < keyGameActions.length; k++)
				{
					// The first key code found for an action fills its label, a second one with a
					// different name becomes the alternative, and later ones are ignored; the two
					// are joined as label/alternative below.
					if(keyGameActions[k] != -1 && keyGameActions[k] == gameAction)
					{
						String keyName = canvas.getKeyName(keyCode);
						if(keyLabels[k] == null)
						{
							keyLabels[k] = keyName;
							break;
						}
						if(keyAltsLabels[k] == null && keyLabels[k].compareTo(keyName) != 0)
							keyAltsLabels[k] = keyName;
						break;
					}
				}
			}

		}
		for(int l = 1; l < 12; l++)
			if(keyLabels[l] == null)
				keyNames[l] = null;
			else
			if(keyAltsLabels[l] == null)
				keyNames[l] = keyLabels[l];
			else
				keyNames[l] = keyLabels[l] + "/" + keyAltsLabels[l];

	}

	public final String getKeyName(int key)
	{
		return keyNames[key];
	}

	public final void setKeyDown(int key)
	{
		// Key 0 sets its bit but does not count towards anyKeyPressed.
		if(key > 0)
			anyKeyPressed = true;
		keyState |= 1 << key;
	}

	public final void setKeyUp(int key)
	{
		keyState &= ~(1 << key);
	}

    public final void loadSoundPlayer()
    {
		if(soundPlayer == null)
		{
		try
		{
			// The player is created only when this platform class can be loaded; otherwise
			// soundPlayer stays null and every sound call here does nothing.
			Class.forName("com.nokia.mid.sound.Sound");
			soundPlayer = (SoundPlayer)Class.forName("SoundPlayer").newInstance();
			return;
		} catch(Exception _ex) { }
            return;
        }
    }

	public final int getSoundStatus()
	{
		if(soundPlayer != null)
			return soundPlayer.getPriority();
		else
			return -1;
	}

	public final void loadSounds(int soundIds[], int durations[])
	{
		if(soundPlayer != null)
			soundPlayer.loadSounds(soundIds, durations);
	}

	public final void setSoundEnabled(boolean enabled)
	{
		if(soundPlayer != null)
			soundPlayer.enabled = enabled;
	}

	public final void playSoundId(int soundId)
	{
		if(soundPlayer != null)
		{
			if(soundId == -1)
			{
				return;
			} else
			{
				// Sound ids are shifted down by 26 before they reach the player, and -1 plays
				// nothing.
				soundPlayer.playSound(soundId - 26);
				return;
			}
		}
	}

	public final void stopSound()
	{
		if(soundPlayer != null)
			soundPlayer.stopSound();
	}

	public final boolean isSupported()
	{
		return true;
	}

	// byte 0 holds the checksum, bytes 1..3 the header
	public final void initSaveBuffer(int maxSize)
	{
		// saveOffset starts after the 4 byte header, so the write calls append in order from byte
		// 4.
		saveBuffer = new byte[maxSize];
		saveBuffer[0] = 0;
		saveBuffer[1] = 84;
		saveBuffer[2] = 83;
		saveBuffer[3] = saveVersion;
		saveOffset = 4;
	}

	public final void clearSaveBuffer()
	{
		saveBuffer = null;
	}

	public final boolean loadSaveData(String fileName)
	{
		try
		{
			RecordStore rs;
			if((rs = RecordStore.openRecordStore(fileName, true)) != null)
			{
				RecordEnumeration re;
				if((re = rs.enumerateRecords(null, null, false)).numRecords() > 0)
				{
					saveBuffer = re.nextRecord();
					rs.closeRecordStore();
					saveOffset = 4;
					// A missing or short record, or one whose header bytes or version differ from
					// what initSaveBuffer writes, is rejected and the buffer dropped.
					if(saveBuffer == null || saveBuffer.length < 4 || saveBuffer[1] != 84 || saveBuffer[2] != 83 || saveBuffer[3] != saveVersion)
					{
						clearSaveBuffer();
						return false;
					}
					byte check = saveBuffer[0];
					// writeSaveData stores the XOR of bytes 1 onward in byte 0, so the XOR of
					// every byte is 0 for an intact record and one changed byte makes it non-zero.
					for(int i = 1; i < saveBuffer.length; i++)
						check ^= saveBuffer[i];

					// On success saveOffset is 4, so values must be read back in the order they
					// were written.
					return check == 0;
				}
				rs.closeRecordStore();
			}
		} catch(RecordStoreException _ex) { }
            		return false;
                	
		}

	public final boolean deleteSaveData(String fileName)
	{
		try
		{
			RecordStore.deleteRecordStore(fileName);
			return true;
		} catch(RecordStoreException _ex) { }
            		return false;
                
    
		}

	public final boolean writeSaveData(String fileName)
	{
		byte check = 0;
		for(int i = 1; i < saveBuffer.length; i++)
			check ^= saveBuffer[i];

		saveBuffer[0] = check;
		RecordStore rs = null;
		try
		{
			if((rs = RecordStore.openRecordStore(fileName, true)) != null)
			{
				RecordEnumeration re;
				// An existing record is overwritten, so the store keeps a single record; the first
				// save adds it.
				if((re = rs.enumerateRecords(null, null, false)).numRecords() > 0)
					rs.setRecord(re.previousRecordId(), saveBuffer, 0, saveOffset);
				else
					rs.addRecord(saveBuffer, 0, saveOffset);
				rs.closeRecordStore();
				return true;
			}
		} catch(RecordStoreException _ex) {
			// A failed write, such as a full store, still closes the store it opened.
			try { if(rs != null) rs.closeRecordStore(); } catch(RecordStoreException _e) { }
		}
            		return false;
                	
		}

	public final void writeByte(byte value)
	{
		// Writes past the buffer's size are dropped silently.
		if(saveOffset < saveBuffer.length)
			saveBuffer[saveOffset++] = value;
	}

	public final void writeBoolean(boolean value)
	{
		writeByte((byte)(value ? 1 : 0));
	}

	public final void writeShort(short value)
	{
		// Values are stored most significant byte first, matching readShort and readInt.
		writeByte((byte)(value >>> 8 & 0xff));
		writeByte((byte)(value >>> 0 & 0xff));
	}

	public final void writeInt(int value)
	{
		writeByte((byte)(value >>> 24 & 0xff));
		writeByte((byte)(value >>> 16 & 0xff));
		writeByte((byte)(value >>> 8 & 0xff));
		writeByte((byte)(value >>> 0 & 0xff));
	}

	public final byte readByte()
	{
		return saveBuffer[saveOffset++];
	}

	public final boolean readBoolean()
	{
		return saveBuffer[saveOffset++] != 0;
	}

	public final short readShort()
	{
		// Each byte is masked to 0..255 before shifting so that sign extension does not corrupt
		// the result.
		return (short)(((saveBuffer[saveOffset++] & 0xff) << 8) + ((saveBuffer[saveOffset++] & 0xff) << 0));
	}

	public final int readInt()
	{
		return ((saveBuffer[saveOffset++] & 0xff) << 24) + ((saveBuffer[saveOffset++] & 0xff) << 16) + ((saveBuffer[saveOffset++] & 0xff) << 8) + ((saveBuffer[saveOffset++] & 0xff) << 0);
	}

	public final void setScreen(int textId, int imageBankId)
	{
		// paint then shows this text in font bank imageBankId instead of calling drawEmpty; a
		// negative textId goes back to drawEmpty.
		messageTextId = textId;
		messageFont = imageBankId;
		canvas.refresh();
	}

	public final String getResourceName(int resourceId)
	{
		return null;
	}

	// packed as type in the top byte, then two 12 bit values
	public final int[] getImageBankInfo(int id)
	{
		// For 0x03010020 this gives type 3 and the values 16 and 32.
		int packed = TileFlags.tileFlags[id];
		return (new int[] {
            packed >> 24, packed >> 12 & 0xfff, packed >> 0  & 0xfff
        });
	}

	public final boolean isArchived()
	{
		return true;
	}

	private Random random;

	private Vector imageBanks;

	private Sprite activeImageBank;

	/**
	 * Bit n is set while key n is held, through setKeyDown and setKeyUp.
	 */
	private int keyState;

	/**
	 * lastKeyState holds this frame's snapshot and prevKeyState the one before.
	 */
	private int lastKeyState;

	private int prevKeyState;

	private int clipDepth;

	private int clipStack[][];

	public int fontHeight;

	private int nextUid;

	private String keyNames[];

	private int keyGameActions[];

	private int keyCodes[];

	public boolean anyKeyPressed;

	private SoundPlayer soundPlayer;

	/**
	 * Written as header byte 3; records saved under another value are rejected on load.
	 */
	private static byte saveVersion = 40;

	/**
	 * Static, so one buffer and one read/write position are shared by all engine instances.
	 */
	private static byte saveBuffer[];

	private static int saveOffset;

}
