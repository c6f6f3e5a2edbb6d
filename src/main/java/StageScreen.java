import javax.microedition.lcdui.Graphics;

/**
 * The start-up screen shown in stateLoad: it fills the nine loading dots, one per frame, and then
 * hands on to the title.
 */
public class StageScreen
{
	MainCanvas canvas;
	int originX;
	int originY;
	public final int stateStart = 0;
	int mode;
	int step;

	public StageScreen(MainCanvas canvas, int originX, int originY)
	{
		this.canvas = canvas;
		this.originX = originX;
		this.originY = originY;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void load()
	{
		step = 0;
	}

	public void render(Graphics g)
	{
		if (mode == stateStart)
		{
			if (step < 9)
			{
				canvas.setLoadingStep(++step);
			}
			else
			{
				canvas.loadingStep = 99;
				canvas.changeScreen(canvas.stateTitleIntro);
			}
		}
	}
}
