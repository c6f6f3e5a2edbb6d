import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator (headless, in this JVM) and drives it frame by frame:
 * the refresh timer is stopped so that each frame() is one paint, as the timer would make it.
 */
public class Harness
{
	static GGame game;
	static MainCanvas canvas;
	static Image screen;
	/** The strings the last frame drew. */
	static Vector texts = new Vector();

	static MainCanvas start()
	{
		// The emulator starts only once per JVM, and later calls reuse this game, so every test
		// class shares its state.
		if (game == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GGame"});
			game = (GGame) MIDletBridge.getCurrentMIDlet();
			canvas = game.canvas;
			// With the timer cancelled the game advances only when frame() is called.
			canvas.timer.cancel();
			screen = Image.createImage(176, 220);
			// The host paints once when the canvas is shown; wait for that paint before driving.
			for (int i = 0; i < 40 && canvas.currentScreen == canvas.stateTitle; i++)
			{
				// At most 40 polls of 50 ms, two seconds, after which driving starts anyway.
				pause(50);
			}
			pause(100);
		}
		return canvas;
	}

	/** One refresh: paints the canvas into an off-screen image, recording the text drawn. */
	static void frame()
	{
		// Cleared on every frame so that shows() sees only the latest frame's strings.
		texts.removeAllElements();
		final Graphics real = screen.getGraphics();
		// Only drawString is recorded; the other calls are forwarded so the off-screen image still
		// receives the frame.
		canvas.paint(new Graphics()
		{
			public void drawString(String s, int x, int y, int anchor)
			{
				texts.addElement(s);
				real.drawString(s, x, y, anchor);
			}
			public void drawImage(Image img, int x, int y, int anchor)
			{
				real.drawImage(img, x, y, anchor);
			}
			public void setColor(int rgb)
			{
				real.setColor(rgb);
			}
			public void setColor(int r, int g, int b)
			{
				real.setColor(r, g, b);
			}
			public void fillRect(int x, int y, int w, int h)
			{
				real.fillRect(x, y, w, h);
			}
			public void drawRect(int x, int y, int w, int h)
			{
				real.drawRect(x, y, w, h);
			}
			public void setClip(int x, int y, int w, int h)
			{
				real.setClip(x, y, w, h);
			}
			public void setFont(Font font)
			{
				real.setFont(font);
			}
			public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
			{
				real.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
			}
			public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha)
			{
				real.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
			}
		});
	}

	static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			frame();
		}
	}

	/** A key press and release, then a few frames for the queued state changes to run. */
	static void key(int code)
	{
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		frames(3);
	}

	static boolean shows(String text)
	{
		for (int i = 0; i < texts.size(); i++)
		{
			// This is a substring match, so a label inside a longer drawn line still counts.
			if (((String) texts.elementAt(i)).indexOf(text) >= 0)
			{
				return true;
			}
		}
		return false;
	}

	/** Title, menu, New Game: the field's first frames. */
	static MainCanvas newGame()
	{
		start();
		frames(12);
		key(canvas.keyFire);
		key(canvas.keyFire);
		frames(4);
		return canvas;
	}

	/** New Game, then up the field's path into the village; with the prologue marked seen if asked. */
	static VillageScreen intoTheVillage(boolean prologueSeen)
	{
		newGame();
		return upIntoTheVillage(prologueSeen);
	}

	/** From the field's first frames, up its path into the village. */
	static VillageScreen upIntoTheVillage(boolean prologueSeen)
	{
		// Set before walking, so the village opens on its map instead of the prologue script.
		if (prologueSeen)
			GameData.prologueDone = 1;
		// Holding up for 40 frames reaches the village from the field's start, and the 12 frames
		// after the release let the switch finish.
		canvas.keyPressed(canvas.keyUp);
		frames(40);
		canvas.keyReleased(canvas.keyUp);
		frames(12);
		return canvas.villageScreen;
	}

	/** The pause menu's "back to the title", then Continue with the first slot: the scene it reopens. */
	static VillageScreen backToTitleAndContinue()
	{
		// Right soft opens the pause menu, and down then fire picks going back to the title.
		key(canvas.keyRightSoft);
		key(canvas.keyDown);
		key(canvas.keyFire);
		frames(4);
		// The first fire picks Continue and the second opens the selected slot.
		key(canvas.keyFire);
		key(canvas.keyFire);
		frames(4);
		return canvas.villageScreen;
	}

	/** Puts the lead a tile below NPC k of the village and presses fire. */
	static void talkTo(int k)
	{
		VillageScreen v = canvas.villageScreen;
		v.actors[0].pos[0] = v.actors[k].pos[0];
		// Same column, 24 px (one tile) lower; the two frames let nearbyNpc update before it is
		// checked.
		v.actors[0].pos[1] = (short) (v.actors[k].pos[1] + 24);
		frames(2);
		if (GameData.nearbyNpc != k)
			throw new AssertionError("NPC " + k + " is not in reach");
		key(canvas.keyFire);
	}

	/** Appends a bag row {id, count, grade, no socket}. */
	static void bagRow(int id, int count, int grade)
	{
		// The four inventory vectors are parallel columns, so every row must be added to all four
		// or later rows misalign.
		GameData.inventory[0].addElement(new Integer(id));
		GameData.inventory[1].addElement(new Integer(count));
		GameData.inventory[2].addElement(new Integer(grade));
		GameData.inventory[3].addElement(new Integer(-1));
	}
}
