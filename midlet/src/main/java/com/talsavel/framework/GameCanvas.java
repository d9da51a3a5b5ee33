package com.talsavel.framework;

import com.talsavel.mnews.AccountStore;
import com.talsavel.mnews.AppController;
import unnamed.TextMetrics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that forwards paint, key, pointer, size and show/hide events to the GameLoop
 * listener, translating device key codes into the app's own negative codes.
 */
public final class GameCanvas extends Canvas
	{
	/**
	 * Application listener. Painting, key, pointer and lifecycle events
	 * are forwarded to it.
	 */
	private GameLoop listener;
	/**
	 * Canvas state.
	 */
	// Platform information
	private String platform;
	// Activity state
	private boolean active = true;
	/**
	 * Soft-key information.
	 */
	// Predefined keys
	private int softLeftKey;
	private int softRightKey;
	private int clearKey;
	// Platform-specific key code for the Menu key.
	private int menuKey;
	// Access to graphics methods
	private Painter painter;

	private int frameCount = 0;

	// Easter egg
	private boolean unlocked;
	private String cheatCode = "000";
	private String keyBuffer = "";

	// Constructor
	public GameCanvas(GameLoop listener)
		{
		// detectPlatform must run before the key detectors, which branch on the platform string.
		super();

		// Set the application listener
		this.listener = listener;

		// Set full screen mode
		setFullScreenMode(true);

		// Create the Graphics wrapper object
		painter = new Painter();

		// Get the platform identifier
		platform = detectPlatform();

		// Extract the key code of some useful keys
		softLeftKey = Math.abs(detectLeftSoftKey());
		// Stored as magnitudes because mapKeyCode compares Math.abs of the incoming code.
		softRightKey = Math.abs(detectRightSoftKey());
		clearKey = Math.abs(detectClearKey());
		// menuKey is 0 on all but one platform, so a key code of 0 that misses earlier checks maps
		// to -256.
		menuKey = Math.abs(platform.equals("sonyericsson") ? -11 : 0);
		}

	/**
	 * The {@code Canvas} calls this method to have it repaint itself.
	 */
	protected final void paint(Graphics g)
		{
		// The wrapper must hold this frame's Graphics before the listener draws.
		painter.setGraphics(g);

		// Request the application to paint
		listener.paintRotated(painter);

		// Drawn after the listener so the box sits on top; the clip is widened because the
		// listener may leave a narrower one.
		if(unlocked)
			{

				painter.setClip(0, 0, getWidth(), getHeight());

				TextMetrics f = ((AppController)GameLoop.getInstance()).assets.contentFont;
				// Box is four font heights tall and centred: with a 20 pixel font, halfBoxHeight is 40
				// and y is half the screen height minus 40.
				int halfBoxHeight = (f.textHeight() * 4) / 2;
				int y = (getHeight() / 2) - halfBoxHeight;
				// Sets the colour on g directly; the wrapper holds the same Graphics.
				g.setColor(0xff6d0c);
				painter.fillRect(1, y, getWidth() - 2, f.textHeight() * 4);
				painter.setColor(0xa8fffa);
				painter.fillRect(5, y + 4, getWidth() - 2 - 8, f.textHeight() * 4 - 8);
				painter.setColor(0);
				f.drawTextAligned(painter, Resources.getString("SHOW_ID"), getWidth()/2, y + f.textHeight(), Graphics.HCENTER);
				f.drawTextAligned(painter, "" + AccountStore.getInstance().getAccountId(), getWidth()/2, y + f.textHeight() * 2, Graphics.HCENTER);
			}

		// Runs System.gc() once every 101 paints: the counter climbs from 0 to 100, then resets.
		if(frameCount == 100)
			{
			frameCount = 0;
			System.gc();

			}
		else frameCount++;
		}

	/**
	 * Key event is received.
	 */
	protected final void keyPressed(int keyCode)
		{
		// Easter egg countdown
		if(keyCode == '#')
			{
			// '#' with a matching buffer shows the overlay, and '#' while it is shown hides it;
			// both consume the key. Any other '#' still reaches the listener.
			if(cheatCode.equals(keyBuffer))
				{
				unlocked = true;
				keyBuffer = "";
				repaint();
				return;
				}
			else if(unlocked)
				{
				keyBuffer = "";
				unlocked = false;
				return;
				}
			}
		else
			{
			// Appends keyCode - '0' as a decimal number: digits add one character, other keys add
			// more, such as -6 giving "-54", which then fails the prefix test.
			keyBuffer += (keyCode - '0');
			// The buffer survives only while it is a prefix of cheatCode of at most three
			// characters; any non-'#' key also hides the overlay.
			if(keyBuffer.length() < 4 && cheatCode.startsWith(keyBuffer))
				{
				// Do nothing
				}
			else
				{
				keyBuffer = "";
				}

			unlocked = false;
			}

		// Keys are dropped between hideNotify and showNotify, but the cheat buffer above still
		// updates.
		if(!active)
			{
			return;
			}

		// Convert the key code to the application's key code
		keyCode = mapKeyCode(keyCode);

		listener.queueKey(keyCode);
		}

	/**
	 * Key event is received.
	 */
	protected final void keyReleased(int keyCode)
		{
		if(!active)
			{
			return;
			}

		// Convert the key code to the application's key code
		keyCode = mapKeyCode(keyCode);

		listener.queueKeyUp(keyCode);
		}

	/**
	 * Key event is received; repeats are handled like presses.
	 */
	protected final void keyRepeated(int keyCode)
		{
		if(!active)
			{
			return;
			}

		// Convert the key code to the application's key code
		keyCode = mapKeyCode(keyCode);

		// Repeats go to queueKey, so a held key reads as repeated presses.
		listener.queueKey(keyCode);
		}

	/**
	 * The canvas is now hidden, so the application is paused.
	 */
	protected final void hideNotify()
		{
		// Fires pause only on the active-to-inactive change; active starts true, so the first
		// showNotify does not call onResume.
		if(active)
			{
			active = false;
			listener.pause();
			}
		}

	/**
	 * The canvas is now shown, so the application is resumed.
	 */
	protected final void showNotify()
		{
		if(!active)
			{
			active = true;
			listener.onResume();
			}
		}

	/**
	 * Converts a platform-dependent key code to the application's key code.
	 */
	private int mapKeyCode(int keyCode)
		{
		// Make sure the key code is positive
		int absKeyCode;
		// Fixed keys are matched by magnitude before any device check, so they never match a soft
		// key; '1' (49) and -49 both give -1 << 10 = -1024.
		switch(absKeyCode = Math.abs(keyCode))
			{
			// Numeric keys
			case '0':
				return -1 << 19;
			case '1':
				return -1 << 10;
			case '2':
				return -1 << 11;
			case '3':
				return -1 << 12;
			case '4':
				return -1 << 13;
			case '5':
				return -1 << 14;
			case '6':
				return -1 << 15;
			case '7':
				return -1 << 16;
			case '8':
				return -1 << 17;
			case '9':
				return -1 << 18;

			// '*' and '#'
			case '*':
				return -1 << 21;
			case '#':
				return -1 << 20;

			// Backspace
			case 8:
				return -1 << 4;
			// Line feed
			case 10:
				return -1 << 22;
			}

		// U and J stand in for '*' and '#' only when hasAlphaKeys returns false.
		if(!hasAlphaKeys())
			{
			// Map the 'u' and 'j' keys to '*' and '#'
			if(keyCode == 'U' || keyCode == 'u')
				{
				// '*'
				return -1 << 21;
				}
			else if(keyCode == 'J' || keyCode == 'j')
				{
				// '#'
				return -1 << 20;
				}
			}

		// Platform-dependent keys
		if(absKeyCode == softLeftKey)
			{
			// Soft, clear and menu keys are compared by magnitude against the detected codes.
			return -32;
			}
		else if(absKeyCode == softRightKey)
			{
			return -64;
			}
		else if(absKeyCode == clearKey)
			{
			return -128;
			}
		else if(absKeyCode == menuKey)
			{
			return -256;
			}

		if(absKeyCode == -50)
			{
			return -512;
			}

		// Try to find a "game action" associated with the key code
		try
			{
			// getGameAction throws IllegalArgumentException for an invalid code, which then passes
			// through unchanged; directions and fire map to negated powers of two.
			switch(getGameAction(keyCode))
				{
				case Canvas.UP:
					return -1;
				case Canvas.DOWN:
					return -2;
				case Canvas.LEFT:
					return -4;
				case Canvas.RIGHT:
					return -8;
				case Canvas.FIRE:
					return -16;
				}
			}
		catch(IllegalArgumentException e)
			{
			return keyCode;
			}

		// Return the key code unchanged
		return keyCode;
		}

	/**
	 * Returns the key code of the Clear key for this device.
	 */
	private int detectClearKey()
		{
		// Stays 0, so a platform with no branch, or a failed name test, returns 0; any exception
		// gives -1 << 3 = -8.
		int keyCode = 0;
		try
			{
			if(platform.equals("nokia"))
				{
				return -1 << 3;
				}
			else if(platform.equals("samsung"))
				{
				int tempKeyCode = -(1 << 3);
				// On this platform -8 is used only if its key name contains CLEAR.
				String s = getKeyName(tempKeyCode).toUpperCase();
				if(s.indexOf("CLEAR") >= 0)
					{
					return tempKeyCode;
					}
				}
			else if(platform.equals("sonyericsson"))
				{
				return -1 << 3;
				}
			else if(platform.equals("sun"))
				{
				return -1 << 3;
				}
			else if(platform.equals("blackberry"))
				{
				return 1 << 3;
				}
			else if(platform.equals("motorola"))
				{
				return -1 << 3;
				}

			return keyCode;
			}
		catch(Throwable t)
			{
			return -1 << 3;
			}

		}

	/**
	 * Returns the key code of the right soft key for this device.
	 */
	private int detectRightSoftKey()
		{
		// Stays 0, so every path without a match falls back to -7, as does any exception.
		int keyCode = 0;
		try
			{
			if(platform.equals("motorola"))
				{
				// Each name is read in its own try, so one rejected code leaves only its name
				// empty; "SOFT" with "2" wins over "SOFT" with "RIGHT".
				String s = "";
				try
					{
					s = getKeyName(21).toUpperCase();
					}
				catch(Exception e)
					{/* ignore */}

				String s1 = "";
				try
					{
					s1 = getKeyName(-22).toUpperCase();
					}
				catch(Exception e)
					{/* ignore */}

				String s2 = "";
				try
					{
					s2 = getKeyName(22).toUpperCase();
					}
				catch(Exception e)
					{/* ignore */}

				// Soft Key 2
				if(s1.indexOf("SOFT") >= 0 && s1.indexOf("2") >= 0)
					{
					return -22;
					}
				else if(s.indexOf("SOFT") >= 0 && s.indexOf("2") >= 0)
					{
					return -22;
					}
				else if(s2.indexOf("SOFT") >= 0 && s2.indexOf("2") >= 0)
					{
					return 22;
					}

				// Right Soft Key
				if(s1.indexOf("SOFT") >= 0 && s1.indexOf("RIGHT") >= 0)
					{
					return -21;
					}
				else if(s.indexOf("SOFT") >= 0 && s.indexOf("RIGHT") >= 0)
					{
					return 22;
					}
				else if(s2.indexOf("SOFT") >= 0 && s2.indexOf("RIGHT") >= 0)
					{
					return -22;
					}
				}
			else if(platform.equals("nokia"))
				{
				return -6 - 1;
				}
			else if(platform.equals("samsung"))
				{
				return -6 - 1;
				}
			else if(platform.equals("siemens"))
				{
				// SIEMENS: check the name of the right soft key
				String s = getKeyName(-4).toUpperCase();
				if(s.indexOf("SOFT") >= 0)
					{
					if(s.indexOf("4") >= 0)
						{
						return -4;
						}
					if(s.indexOf("RIGHT") >= 0)
						{
						return -4;
						}
					}
				}
			else if(platform.equals("sonyericsson"))
				{
				return -6 - 1;
				}
			else if(platform.equals("sun"))
				{
				return -6 - 1;
				}
			else if(platform.equals("intent"))
				{
				return 57346;
				}
			else if(platform.equals("NA"))
				{
				// Scans codes -125 to 125, skipping 0, for a name with SOFT plus 2, 4 or RIGHT;
				// the most negative match wins, and a getKeyName exception ends the scan with -7.
				for(int code = -125; code <= 125; code++)
					{
					if(code != 0)
						{
						String s = getKeyName(code).toUpperCase();
						if(s.indexOf("SOFT") >= 0)
							{
							if(s.indexOf("2") >= 0)
								{
								return code;
								}
							if(s.indexOf("4") >= 0)
								{
								return code;
								}
							if(s.indexOf("RIGHT") >= 0)
								{
								return code;
								}
							}
						}
					}
				}

			if(keyCode != 0)
				{
				return keyCode;
				}

			return -7;
			}
		catch(Throwable t)
			{
			return -7;
			}

		}

	/**
	 * Returns the key code of the left soft key for this device.
	 */
	private int detectLeftSoftKey()
		{
		// Mirrors detectRightSoftKey with "1" and "LEFT"; the fallback is -6.
		int keyCode = 0;
		try
			{
			if(platform.equals("motorola"))
				{
				String s = "";
				try
					{
					s = getKeyName(-21).toUpperCase();
					}
				catch(Exception e)
					{/* ignore */}

				String s1 = "";
				try
					{
					s1 = getKeyName(21).toUpperCase();
					}
				catch(Exception e)
					{/* ignore */}

				String s2 = "";
				try
					{
					s2 = getKeyName(-20).toUpperCase();
					}
				catch(Exception e)
					{/* ignore */}

				if(s.indexOf("SOFT") >= 0 && s.indexOf("1") >= 0)
					{
					return -21;
					}
				else if(s1.indexOf("SOFT") >= 0 && s1.indexOf("1") >= 0)
					{
					return 21;
					}
				else if(s2.indexOf("SOFT") >= 0 && s2.indexOf("1") >= 0)
					{
					return -20;
					}

				if(s.indexOf("SOFT") >= 0 && s.indexOf("LEFT") >= 0)
					{
					return -21;
					}
				else if(s1.indexOf("SOFT") >= 0 && s1.indexOf("LEFT") >= 0)
					{
					return 21;
					}
				else if(s2.indexOf("SOFT") >= 0 && s2.indexOf("LEFT") >= 0)
					{
					return -20;
					}
				}
			else if(platform.equals("nokia"))
				{
				return -6;
				}
			else if(platform.equals("samsung"))
				{
				return -6;
				}
			else if(platform.equals("siemens"))
				{
				// SIEMENS: check the name of the left soft key
				String s = getKeyName(-1).toUpperCase();
				if(s.indexOf("SOFT") >= 0)
					{
					if(s.indexOf("1") >= 0)
						{
						return -1;
						}
					if(s.indexOf("LEFT") >= 0)
						{
						return -1;
						}
					}
				}
			else if(platform.equals("sonyericsson"))
				{
				return -6;
				}
			else if(platform.equals("sun"))
				{
				return -6;
				}
			else if(platform.equals("intent"))
				{
				return 57345;
				}
			else if(platform.equals("NA"))
				{
				// Same scan for SOFT with 1 or LEFT; an exception ends it with -6.
				for(int code = -125; code <= 125; code++)
					{
					if(code != 0)
						{
						String s = getKeyName(code).toUpperCase();
						if(s.indexOf("SOFT") >= 0)
							{
							if(s.indexOf("1") >= 0)
								{
								return code;
								}
							if(s.indexOf("LEFT") >= 0)
								{
								return code;
								}
							}
						}
					}
				}

			if(keyCode != 0)
				{
				return keyCode;
				}

			return -6;
			}
		catch(Throwable t)
			{
			return -6;
			}
		}

	/**
	 * Returns a string identifying the current platform.
	 */
	private String detectPlatform()
		{
		// If the property is null, indexOf throws and the class probe in the catch runs; a value
		// that matches nothing falls through to the probes below.
		try
			{
			// Get the platform information
			String platform = System.getProperty("microedition.platform");
			if(platform.indexOf("Nokia") != -1)
				{
				return "nokia";
				}
			else if(platform.indexOf("SonyEricsson") != -1)
				{
				return "sonyericsson";
				}
			else if(platform.indexOf("SunMicrosystems") != -1)
				{
				return "sun";
				}
			else if(platform.indexOf("intent") != -1)
				{
				return "intent";
				}
			}
		catch(Throwable t)
			{
			try
				{
				// Try to locate some Nokia-specific classes
				Class.forName("com.nokia.mid.ui.FullCanvas");

				return "nokia";
				}
			catch(Throwable t1)
				{
				// Ignore
				}
			}

		// Optional classes are probed in a fixed order and the first one found decides, so
		// reordering can change the result on devices that have several.
		try
			{
			// Try to locate some Samsung-specific classes
			Class.forName("com.samsung.util.Vibration");

			return "samsung";
			}
		catch(Throwable t1)
			{
			try
				{
				// Try to locate some Motorola-specific classes
				Class.forName("com.motorola.multimedia.Vibrator");

				return "motorola";
				}
			catch(Throwable t2)
				{
				try
					{
					// Try to locate some Motorola-specific classes
					Class.forName("com.motorola.graphics.j3d.Effect3D");

					return "motorola";
					}
				catch(Throwable t3)
					{
					try
						{
						// Try to locate some Motorola-specific classes
						Class.forName("com.motorola.multimedia.Lighting");

						return "motorola";
						}
					catch(Throwable t4)
						{
						try
							{
							// Try to locate some Motorola-specific classes
							Class.forName("com.motorola.multimedia.FunLight");
							return "motorola";
							}
						catch(Throwable t5)
							{
							// Each key-name read is tried only if the previous one throws; a name
							// without SOFT ends the chain and moves on to the next class probe.
							try
								{
								String s = getKeyName(-21).toUpperCase();
								if(s.indexOf("SOFT") > -1)
									{
									return "motorola";
									}
								}
							catch(Throwable t6)
								{
								try
									{
									String s = getKeyName(21).toUpperCase();
									if(s.indexOf("SOFT") > -1)
										{
										return "motorola";
										}
									}
								catch(Throwable t7)
									{
									try
										{
										String s = getKeyName(-20).toUpperCase();
										if(s.indexOf("SOFT") > -1)
											{
											return "motorola";
											}
										}
									catch(Throwable t8)
										{
										/* ignore */
										}
									}
								}

							try
								{
								// Try to locate some SIEMENS-specific classes
								Class.forName("com.siemens.mp.io.File");
								return "siemens";
								}
							catch(Throwable t7)
								{
								try
									{
									// Try to locate some LG-specific classes
									Class.forName("mmpp.media.MediaPlayer");
									return "lg";
									}
								catch(Throwable t8)
									{
									try
										{
										// Try to locate some LG-specific classes
										Class.forName("mmpp.phone.Phone");
										return "lg";
										}
									catch(Throwable t9)
										{
										try
											{
											// Try to locate some LG-specific classes
											Class.forName("mmpp.lang.MathFP");
											return "lg";
											}
										catch(Throwable t10)
											{
											try
												{
												// Try to locate some LG-specific classes
												Class.forName("mmpp.media.BackLight");
												return "lg";
												}
											catch(Throwable t11)
												{
												try
													{
													// Try to locate some Blackberry-specific classes
													Class.forName("net.rim.device.api.ui.UiApplication");
													return "blackberry";
													}
												catch(Throwable t12)
													{
													// "NA" makes the soft-key detectors fall back to
													// scanning key names.
													return "NA";
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

	protected final void pointerDragged(int x, int y)
		{
		listener.queuePointerDrag(x, y);
		}

	protected final void pointerPressed(int x, int y)
		{
		listener.queuePointerPress(x, y);
		}

	protected final void pointerReleased(int x, int y)
		{
		listener.queuePointerRelease(x, y);
		}

	protected final void sizeChanged(int w, int h)
		{
		listener.onSizeChanged(w, h);
		}

	/**
	 * Returns true only if getKeyName throws for some code from 65 to 90 ('A' to 'Z'); if every
	 * name resolves it returns false.
	 */
	private boolean hasAlphaKeys()
		{
		try
			{
			for(int i = 65; i < 91; i++)
				{
				String s = getKeyName(i);
				}
			return false;
			}
		catch(Exception e)
			{
			return true;
			}
		}
	}
