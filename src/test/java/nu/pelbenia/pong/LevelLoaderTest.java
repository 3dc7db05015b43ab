/*
 * Tests that malformed level text fails with a PongException naming the line, counted from one. It
 * also tests that parsed levels give each brick letter its required hits and place their bonuses.
 * In these cases the second and third numbers of StartLevel bound the cells per row and the rows,
 * as the 5-by-1 and 3-by-1 levels show.
 */
package nu.pelbenia.pong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Level files: their errors, and the rules that the levels read from them follow.
 */
public class LevelLoaderTest
{
	static LevelLoader load(String data) throws IOException
	{
		return new LevelLoader(new ByteArrayInputStream(data.getBytes()));
	}

	@Test
	public void badLevelFilesNameTheLine() throws IOException
	{
		String[][] cases = {
			{ "StartLevel 1 1 1\nFoo\n", "Error at line 2 of level data: Unknown keyword \"Foo\"" },
			{ "StartLevel 1 1 1\n[a]\n[a]\n", "Error at line 3 of level data: Too many rows (2)" },
			{ "# cells\nStartLevel 1 1 1\n[a][b]\n", "Error at line 3 of level data: Too many tokens (2)" },
			{ "StartLevel 1 x 1\n", "Error at line 1 of level data: Integer parse error" },
			{ "StartLevel 1 1 1\n[a]\n", "Error at line 2 of level data: Premature end of file" },
		};
		for (int i = 0; i < cases.length; i++)
		{
			try
			{
				load(cases[i][0]);
				fail("no error for " + cases[i][0]);
			}
			catch (PongException e)
			{
				// Only the prefix must match, so the message may carry more after it; assertEquals
				// runs only on a mismatch, to report both strings.
				if (!e.getMessage().startsWith(cases[i][1]))
					assertEquals(cases[i][1], e.getMessage());
			}
		}
	}

	@Test
	public void brickTypesNeedTheirHits() throws IOException
	{
		Level level = load("StartLevel 1 5 1\n[a][c][d][e][k]\nEndLevel\n").getLevel(0);
		// Letters a, c and d need one hit, e needs two and k needs eight.
		int[] hits = { 1, 1, 1, 2, 8 };
		for (int x = 0; x < hits.length; x++)
			assertEquals(hits[x], level.getBrickReqHits(x, 0));
	}

	@Test
	public void bonusesGoWhereTheLevelSaysOnABrickOrWithTheirChance() throws IOException
	{
		// The dot cells hold no bricks. B is expected at column 1 and S at column 2 with argument
		// 500, while the MaybeBonus line whose first number is 0 must never show at column 0.
		// getBonuses is called 20 times, so a chance placement that fired would show up.
		Level level = load("StartLevel 1 3 1\n[.][a][.]\nBonus B 1\nMaybeBonus 0 L 0 0 0\nBonus S 500 2 0\nEndLevel\n").getLevel(0);
		for (int i = 0; i < 20; i++)
		{
			Level.Bonus[][] bonuses = level.getBonuses();
			assertNull(bonuses[0][0]);
			assertEquals('B', bonuses[1][0].letter);
			assertEquals('S', bonuses[2][0].letter);
			assertEquals(500, bonuses[2][0].arg);
		}
	}
}
