/*
 * Reads a line-based text format into a list of Level objects during construction, numbering them
 * by load order, and can also build random levels. Text after # is dropped. A level opens with
 * StartLevel, takes bracketed brick rows and Bonus or MaybeBonus lines, and closes with EndLevel.
 * A format error throws a PongException that names the line.
 */
package nu.pelbenia.pong;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;

public class LevelLoader
{
	/**
	 * Brick letters: a letter's index here is its brick type, so 'a' is 0 and 'c' is 2.
	 */
	char bricks[] = 
		new char[] 
			{
				'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
				
			};

	List levels = new LinkedList();
	Random random = new Random();

	public LevelLoader(File levelFile) throws IOException
	{
		this( new FileInputStream(levelFile) );
	}

	public LevelLoader(InputStream levelSource) throws IOException
	{
		// A classpath resource that does not exist reaches this point as null.
		if (levelSource == null)
			throw new PongException("No level data!");

		LineNumberReader in = new LineNumberReader( new InputStreamReader( levelSource ) );
		boolean finished = false;
		
		Level currentLevel = null;
		int levelRow = 0;

		do
		{
			String line = in.readLine();

			if (line == null)
			{
				// Input that ends inside a level is an error; input that ends between levels
				// finishes loading.
				if (currentLevel != null)
					error( in.getLineNumber(), "Premature end of file (no EndLevel keyword)" );
			
				finished = true;
			}
			else
			{
				if (line.indexOf("#")>-1)
					line = line.substring(0,line.indexOf("#"));
		
				line = line.trim();
		
				if ( ! line.equals("") )
				{
					StringTokenizer words = new StringTokenizer(line);
					String keyword = words.nextToken();
					
					if (keyword.equals("StartLevel"))
					{
						// no need for this ATM...
						int junk;
						int levelWidth;
						int levelHeight;
						
						try
						{
							// The first number is read and ignored; the level number is its index
							// in the list.
							junk = Integer.parseInt(words.nextToken());

							levelWidth = Integer.parseInt(words.nextToken());
							levelHeight = Integer.parseInt(words.nextToken());

							currentLevel = new Level(levels.size(), levelWidth, levelHeight);
							Debug.trace("Loading level "+levels.size()+", geometry "+levelWidth+"x"+levelHeight);
							// Skips the keyword checks below, which would otherwise report
							// StartLevel as unknown.
							continue;
						}
						catch (NumberFormatException e)
						{
							error( in.getLineNumber(), "Integer parse error: "+e.getMessage() );
						}
						catch (NoSuchElementException nsee)
						{
							error( in.getLineNumber(), "Missing parameter" );
						}
					}

					if (keyword.equals("EndLevel"))
					{
						levels.add(currentLevel);
						currentLevel = null;
						levelRow = 0;
					} else if (keyword.equals("MaybeBonus") || keyword.equals("Bonus"))
					{
						// A bonus ball descriptor
						String data = null;
						int lives = -1;
						int x = -1;
						int y = -1;
						float chance = 1f;
						
						if (currentLevel == null)
							error( in.getLineNumber(), "\"Bonus\" keyword outside level");
						try
						{
							// Syntax is Bonus <letter> [arg [x y]] or MaybeBonus <chance> <letter>
							// [arg [x y]]; only the letter token's first character is kept, and x
							// and y default to -1 for a random cell.
							if (keyword.equals("MaybeBonus"))
								chance = Float.parseFloat(words.nextToken());
							data = words.nextToken();
							if (words.hasMoreTokens())
								lives = Integer.parseInt(words.nextToken());
							if (words.hasMoreTokens())
							{
								x = Integer.parseInt(words.nextToken());
								y = Integer.parseInt(words.nextToken());
							}
							currentLevel.addBonus( new Level.Bonus( data.charAt(0), lives, chance, x, y ) );
						}
						catch (NumberFormatException e)
						{
							error( in.getLineNumber(), "Parse error: "+e.getMessage() );
						}
						catch (NoSuchElementException nsee)
						{
							error( in.getLineNumber(), "Missing argument" );
						}
					}					
					else if (line.startsWith("["))
					{
						// Splits on the brackets, so "[a][.][c]" gives tokens a, . and c, stored
						// as types 0, -1 and 2 in the next row.
						StringTokenizer bricks = new StringTokenizer(line, "[]");
						
						int levelColumn = 0;
						// Row and column limits are checked before each write, so an oversized row
						// fails with its line number.
						if (! (levelRow+1 <= currentLevel.getHeight()))
							error( in.getLineNumber(), "Too many rows (" + (levelRow+1) +")");
						
						while (bricks.hasMoreTokens())
						{
							if (! (levelColumn+1 <= currentLevel.getWidth()))
								error( in.getLineNumber(), "Too many tokens (" + (levelColumn+1) +")");
							
							String brick = bricks.nextToken();
							currentLevel.setBrick(getBrickNo(brick.charAt(0)), levelColumn++, levelRow);
						}
						levelRow++;
					}
					else
					{
						error( in.getLineNumber(), "Unknown keyword \""+keyword+"\"");
					}
				}
			}
		} while (!finished);
	}
	
	void error(int row, String what)
	{
		throw new PongException("Error at line "+row+" of level data: "+what);
	}

	/**
	 * Returns the letter's type index, or -1 (an empty cell) for any letter missing from the
	 * table.
	 */
	int getBrickNo(char brick)
	{
		for (int j = 0; j < bricks.length; j++)
			if (brick == bricks[j])
				return j;
		return -1;
	}
	
	public Level randomLevel()
	{
		// Random size of 10 to 12 columns by 9 to 15 rows; about half the cells stay empty and the
		// rest get a random type below PongPanel.BRICK_TYPES.
		int w = random.nextInt(3)+10;
		int h = random.nextInt(7)+9;

		Level l = new Level(Integer.MAX_VALUE, w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				if (random.nextFloat() > 0.5f)
					l.setBrick( -1, x, y);
				else
					l.setBrick( random.nextInt(PongPanel.BRICK_TYPES), x, y);
			}
		return l;
	}

	public Level getLevel(int no)
	{
		// Integer.MAX_VALUE asks for a new random level on every call; other numbers past the end
		// return null, and loaded numbers return the same stored Level each time.
		if (no == Integer.MAX_VALUE)
		{
			Debug.trace("LevelLoader: returning random level");
			return randomLevel();
		}
		if (no > levels.size() - 1)
		{
			Debug.trace("LevelLoader: returning null");
			return null;
		}
		Level tmp = (Level)levels.get(no);
		Debug.trace("LevelLoader: returning "+tmp);
		return tmp;
	}

	public int levelCount()
	{
		return levels.size();
	}
}
