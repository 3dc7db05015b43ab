/*
 * Describes one level as a brick grid indexed [x][y] that holds brick type numbers, together with
 * bonus descriptors. getBonuses places those descriptors on the grid, applying each one's chance
 * and choosing random cells where none is given. Every add and read of the bonus list locks it.
 */
package nu.pelbenia.pong;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class Level
{
	static Random random = new Random();
	
	/**
	 * bricks[x][y]; LevelLoader stores -1 for an empty cell.
	 */
	int bricks[][];
	int width = 0;
	int height = 0;
	int no = -1;
	
	List bonuses = new LinkedList();
	
	Level(int no, int width, int height)
	{
		this.no = no;
		setSize(width, height);
	}

	void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		bricks = new int[width][];
		for (int j = 0; j < bricks.length; j++)
			bricks[j] = new int[height];
	}
	
	/**
	 * Types below 3 need one hit; higher types need the type minus 2, so type 4 needs 2 hits.
	 */
	int getBrickReqHits(int x, int y)
	{
		if (bricks[x][y] < 3)
			return 1;
		return bricks[x][y]-2;
	}
	
	void addBonus(char letter, int arg)
	{
		addBonus( new Bonus(letter,arg) );
	}
	
	void addBonus(char letter, int arg, float probability)
	{
		addBonus( new Bonus(letter,arg,probability) );
	}
	
	void addBonus(Bonus bonus)
	{
		synchronized (bonuses)
		{ bonuses.add(bonus); }
	}
	
	Bonus[][] getBonuses()
	{
		// A fresh grid on every call, so each call rolls chances and random cells anew.
		Bonus[][] b = new Bonus[width][height];
		synchronized (bonuses)
		{
			for (Iterator iter = bonuses.iterator(); iter.hasNext(); )
			{
				Bonus bonus = (Bonus)iter.next();
				
				float chanse = random.nextFloat();
				
				// nextFloat stays below 1, so probability 1 always keeps the bonus, while 0.3
				// keeps it about 30% of the time.
				if (bonus.probability < chanse )
				{
					continue;
				}
				
				int x = bonus.x;
				int y = bonus.y;
				if (x == -1)
				{
					// a random block...
					x = random.nextInt(width);
					y = random.nextInt(height);
					int tries = 0;
					// Looks for a non-empty cell without a bonus for at most 100 retries; after
					// that the last pick is used as it is.
					while ( tries < 100 && ( bricks[x][y] == -1 || b[x][y] != null ) )
					{
						x = random.nextInt(width);
						y = random.nextInt(height);
						tries++;
					}
				}
				// A later bonus at the same cell replaces an earlier one.
				b[x][y] = bonus;
			}
		}
		return b;
	}

	public int getNo()
	{
		return no;
	}

	void setBrick(int brickNo, int x, int y)
	{
		bricks[x][y] = brickNo;		
	}
	
	public int[][] getBricks()
	{
		return bricks;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
	
	public String toString()
	{
		return "[Level no "+no+" @ "+Integer.toHexString(System.identityHashCode(this))+"]";
	}
	
	static public class Bonus
	{
		public char letter;
		public int arg;
		public float probability = 1;
		public int x = -1;
		public int y = -1;
		
		Bonus(char letter, int arg)
		{
			this.letter = letter;
			this.arg = arg;
		}
		
		Bonus(char letter, int arg, int x, int y)
		{
			this(letter,arg);
			this.x = x;
			this.y = y;
		}
		
		Bonus(char letter, int arg, float probability)
		{
			this(letter,arg);
			this.probability = probability;
		}
				
		Bonus(char letter, int arg, float probability, int x, int y)
		{
			this(letter,arg,x,y);
			this.probability = probability;
		}		
	}
}
