/*
 * Shows a splash image centred on a black screen, then hands the display to a stored next screen
 * after three seconds or on any key press. Setup runs through two equals calls: the first stores
 * the midlet and loads the image, and the second stores the next screen and starts the timer. When
 * I.z is nonzero, a numeric password box comes first. Only a number equal to I.z opens the next
 * screen, and Back asks the midlet to exit.
 */
package O;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class Splash extends Canvas implements CommandListener
{
	private ML midlet=null;
	private Displayable nextDisplayable=null;
	private Image splashImage=null;
	private Timer timer=null;

	// Used as an init hook: first call passes the midlet, second call the displayable shown after the splash
	public boolean equals(Object object)
	{
		if (midlet==null)
		{
			midlet=(ML)object;
			try
			{
				// If loading fails, the exception is swallowed, splashImage stays null and paint
				// draws only the black background.
				splashImage=Image.createImage("/Images/Splash.png");
			}
			catch (Exception exception) {}
		}
		else
			if (nextDisplayable==null)
			{
				nextDisplayable=(Displayable)object;
				startSplashTimer();
			}
		return false;
	}

	private void startSplashTimer()
	{
		// Cancelling any earlier timer means a repeated start never leaves two pending tasks.
		if (timer!=null)
			timer.cancel();
		timer=new Timer();
		TimerTask timerTask=new TimerTask()
		{
			public void run()
			{
				// A null timer means a key press has already run proceed.
				if (timer!=null)
					proceed();
			}
		};
		repaint();
		timer.schedule(timerTask, 3000L);
	}

	// Shows a numeric password prompt when a code is set, otherwise moves on directly
	private synchronized void proceed()
	{
		// A key press and the timer task can both call this; only the first goes on.
		if (timer==null)
			return;
		timer.cancel();
		timer=null;
		if (I.z!=0)
		{
			Displayable displayable=new TextBox(ML.Text(34),"",9,TextField.NUMERIC|TextField.PASSWORD);
			Display.getDisplay(midlet).setCurrent(displayable);
			displayable.addCommand(new Command(ML.Text(5),Command.BACK,1));
			displayable.addCommand(new Command(ML.Text(35),Command.OK,1));
			displayable.setCommandListener(this);
		}
		else
			Display.getDisplay(midlet).setCurrent(nextDisplayable);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command.getCommandType()==Command.OK)
		{
			try
			{
				// Empty or non-numeric input throws NumberFormatException, which falls through to
				// the error alert below.
				if (Integer.parseInt(((TextBox)displayable).getString())==I.z)
				{
					Display.getDisplay(midlet).setCurrent(nextDisplayable);
					return;
				}
			}
			catch (NumberFormatException numberFormatException) {}
			// After the alert is dismissed, the display returns to the same text box so the user
			// can try again.
			Display.getDisplay(midlet).setCurrent(new Alert(ML.Text(34),ML.Text(36), null, AlertType.ERROR),displayable);
		}
		else
			midlet.exitRequested();
	}

	public void paint(Graphics graphics)
	{
		int width=getWidth();
		int height=getHeight();
		graphics.setColor(0);
		graphics.fillRect(0,0, width, height);
		if (splashImage!=null)
			graphics.drawImage(splashImage, width/2,height/2,Graphics.HCENTER|Graphics.VCENTER);
	}

	/**
	 * Any key skips the rest of the wait. Before the timer starts, timer is null and proceed
	 * returns at once.
	 */
	public void keyPressed(int keyCode)
	{
		proceed();
	}
}
