/*
 * When the midlet's timerCloseSplash flag is 1, shows the main menu, clears the flag and drops the
 * splash screen.
 */
import java.util.TimerTask;

final class StartupTask extends TimerTask
{


	private final MScoreCard midlet;

	StartupTask(MScoreCard midlet)
	{
		this.midlet = midlet;
	}

	@Override
	public final void run()
	{
		if(midlet.timerCloseSplash == 1)
		{
			midlet.showMainMenu(0);
			midlet.timerCloseSplash = 0;
			midlet.splashScreen = null;
		}
	}

}
