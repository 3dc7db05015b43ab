/*
 * Holds one falling bonus: its descriptor, letter, position and a spin angle, with a single image
 * shared by all instances that also sets their size.
 */
package nu.pelbenia.pong;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

class BonusBall
{
	char letter;
	String letterString;
	
	static Image image;
	static int width, height;
	
	double angle = 0.0;
	Level.Bonus bonus = null;
	
	int x,y;
	
	public BonusBall(Level.Bonus bonus, int x, int y)
	{
		this.bonus = bonus;
		this.letter = this.bonus.letter;
		this.letterString = new String(new char[] { letter });
		setPosition(x,y);
	}

	static void setImage(Image img)
	{
		image = img;
	}

	public Level.Bonus getBonus()
	{
		return bonus;
	}
	
	public Image getImage()
	{
		return image;
	}

	void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	void incrementY(int inc)
	{
		y += inc;
	}
	
	void incrementY()
	{
		incrementY(1);
	}
	
	void incrementAngle(int inc)
	{
		angle += inc;
		// Wraps the angle back by 360 once it passes 360.
		if (angle > 360)
			angle -= 360;
	}

	Shape getShape()
	{
		// Refreshes the shared width and height from the image on each call, so setImage must come
		// first.
		width = image.getWidth(null);
		height = image.getHeight(null);

		return new Rectangle( x, y, width, height );
	}
	
	void incrementAngle()
	{
		incrementAngle(1);
	}

	String getLetterString()
	{
		return letterString;
	}

	public Point getPosition()
	{
		return new Point(x,y);
	}
}
