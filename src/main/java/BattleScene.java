import javax.microedition.lcdui.Graphics;

/**
 * The field-map scene (map ranks 0 and 2).
 */
public class BattleScene extends BaseScreen
{
	int initialState;

	public BattleScene(MainCanvas canvas, int baseX, int baseY)
	{
		this.canvas = canvas;
		this.baseX = baseX;
		this.baseY = baseY;
		initialState = stateLoading;
	}

	public void enterState(int s)
	{
		setScreenState(s);
	}

	public void start()
	{
		// gap: written by the scene core issue
	}

	public void renderFrame(Graphics g)
	{
		graphics = g;
		canvas.fillRect(0, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// gap: written by the scene core issue
	}

	public void onKeyPressed(int key)
	{
		// gap: written by the scene core issue
	}

	public void onKeyReleased(int key)
	{
		// gap: written by the scene core issue
	}
}
