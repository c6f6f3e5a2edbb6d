import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it builds the canvas, shows it and opens the title.
 */
public class GGame extends MIDlet
{
	MainCanvas canvas;

	protected void startApp()
	{
		// A resumed MIDlet keeps its canvas and only shows it again.
		if (canvas == null)
		{
			canvas = new MainCanvas(this);
			canvas.display = Display.getDisplay(this);
			canvas.changeScreen(canvas.stateTitle);
		}
		canvas.display.setCurrent(canvas);
	}

	protected void pauseApp()
	{
		canvas.stopMusic();
	}

	public void destroyApp(boolean unconditional)
	{
		canvas.timer.cancel();
		canvas.stopMusic();
		notifyDestroyed();
	}
}
