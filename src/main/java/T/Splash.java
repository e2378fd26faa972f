/*
 * Shows a splash image centred on a black full-screen canvas, then moves on to the next screen
 * after three seconds or on any key press. equals acts as a setter rather than a comparison: the
 * first call stores the midlet and loads the image, and the second stores the next screen and
 * starts the timer. Before the next screen is shown, a numeric password may be required: a wrong
 * or non-numeric entry raises an error alert, and the Back command exits.
 */
package T;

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
	private ML midlet = null;
	private Displayable nextDisplayable = null;
	private Image splashImage = null;
	private Timer timer = null;

	Splash()
	{
		// The canvas is full-screen when the low byte of I.navEnabled is zero.
		this.setFullScreenMode((byte)I.navEnabled == 0);
	}

	public boolean equals(Object obj)
	{
		if (this.midlet == null)
		{
			this.midlet = (ML)obj;
			try
			{
				this.splashImage = Image.createImage("/Images/Splash.png");
			}
			catch (Exception e) { }
		}
		else if (this.nextDisplayable == null)
		{
			this.nextDisplayable = (Displayable)obj;
			this.startTimer();
		}
		// Always returns false, because the method only records its argument.
		return false;
	}
	
	private void startTimer()
	{
		// Cancelling any earlier timer means only one delayed switch can be pending.
		if (this.timer != null) this.timer.cancel();
		this.timer = new Timer();
		TimerTask timerTask = new TimerTask()
		{
			public void run()
			{
				// The task checks the field at the moment it fires, not the timer it was scheduled
				// on.
				if (Splash.this.timer != null) Splash.this.showNext();
			}
		};
		this.repaint();
		this.timer.schedule(timerTask, 3000);
	}
	
	private void showNext()
	{
		// A key press and the timer both end up here, and cancelling stops the other path from
		// showing the screen again.
		this.timer.cancel();
		// Unless I.password is 0 or 0x01020304, a numeric code equal to I.password must be typed before the next
		// screen is shown.
		if (I.password == 0 || I.password == 0x01020304)
		{
			Display.getDisplay(this.midlet).setCurrent(this.nextDisplayable);
		}
		else
		{
			// Nine digits always fit in an int, so parseInt can fail only on empty or non-numeric
			// input.
			TextBox textBox = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
			Display.getDisplay(this.midlet).setCurrent(textBox);
			textBox.addCommand(new Command(ML.Text(5), Command.BACK, 1));
			textBox.addCommand(new Command(ML.Text(35), Command.OK, 1));
			textBox.setCommandListener(this);
		}
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if (c.getCommandType() == Command.OK)
		{
			try
			{
				if (Integer.parseInt(((TextBox)d).getString()) == I.password)
				{
					Display.getDisplay(this.midlet).setCurrent(this.nextDisplayable);
					return;
				}
			}
			catch (NumberFormatException e) { }
			// After the error alert is dismissed, the same text box is shown again so the code can
			// be retried.
			Display.getDisplay(this.midlet).setCurrent(new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR), d);
		}
		else this.midlet.exitRequested();
	}
	
	public void paint(Graphics g)
	{
		int width = this.getWidth();
		int height = this.getHeight();
		
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		if (this.splashImage != null) g.drawImage(this.splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public void keyPressed(int keyCode)
	{
		this.showNext();
	}
}
