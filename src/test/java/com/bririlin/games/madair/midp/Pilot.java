package com.bririlin.games.madair.midp;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/**
 * Flies the airship of a running game with its keys, the way a player does:
 * towards the nearest cell that a goal wants, keeping clear of the birds
 * where it can. It only reads the game's state.
 */
final class Pilot {
	/**
	 * Columns and rows are grid cells.
	 */
	interface Goal {
		boolean wants(int column, int row);
	}

	/**
	 * ACTIONS, DX and DY share their index: key ACTIONS[d] moves by (DX[d], DY[d]).
	 */
	private static final int[] ACTIONS = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
	private static final int[] DX = {0, 0, -1, 1};
	private static final int[] DY = {-1, 1, 0, 0};

	final GameCanvas game;
	final byte[][] grid;

	Pilot() {
		Phone.waitFor(() -> Phone.current() instanceof GameCanvas, 5000);
		game = (GameCanvas) Phone.current();
		grid = (byte[][]) Phone.get(null, GameCanvas.class, "grid");
	}

	int read(String field) {
		return Phone.getInt(game, field);
	}

	int[] birds(String field) {
		return (int[]) Phone.get(game, field);
	}

	/** Steers towards the goal until done holds. */
	void fly(Goal goal, boolean avoidBirds, BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			assertTrue("the pilot ran out of time", System.currentTimeMillis() < end);
			lookAtBirds();
			int action = nextAction(goal, avoidBirds);
			// When no goal can be reached safely, the pilot heads for the nearest cell out of
			// danger.
			if (action == 0 && avoidBirds) action = nextAction((c, r) -> !danger[r][c], true);
			if (action != 0) Phone.press(game, action);
			Phone.sleep(2);
		}
	}

	/** Eats the nearest dots until done holds. */
	void eat(BooleanSupplier done, long millis) {
		fly((c, r) -> grid[r][c] == 2, true, done, millis);
	}

	/** Flies into the birds until done holds. */
	void chase(BooleanSupplier done, long millis) {
		fly((c, r) -> birdAt(c, r, 1, true), false, done, millis);
	}

	/** Where the birds are and where they are heading, read once for each step. */
	private int[] birdX, birdY, birdState;
	private int birdCount;
	/**
	 * The grid has 20 rows of 26 columns.
	 */
	private boolean[][] danger = new boolean[20][26];

	private boolean birdAt(int column, int row, int distance, boolean onlyMoving) {
		for (int i = 0; i < birdCount; i++) {
			// chase looks only for moving birds (state 3), while danger counts every bird that is
			// not eaten (4).
			if ((onlyMoving ? birdState[i] == 3 : birdState[i] != 4)
					&& Math.abs(((birdX[i] + 2) >> 2) - column) + Math.abs(((birdY[i] + 2) >> 2) - row) <= distance) return true;
		}
		return false;
	}

	private void lookAtBirds() {
		birdX = birds("enemyX");
		birdY = birds("enemyY");
		birdState = birds("enemyState");
		birdCount = read("activeEnemies");
		int[] dx = birds("enemyDx"), dy = birds("enemyDy");
		// While playerState is 2, no cell counts as dangerous.
		boolean eating = read("playerState") == 2;
		for (int r = 0; r < 20; r++) {
			for (int c = 0; c < 26; c++) {
				danger[r][c] = !eating && birdAt(c, r, 2, false);
				for (int i = 0; i < birdCount && !eating; i++) {
					// A moving bird also marks the cells within 1 of the point 3 cells ahead along
					// its heading.
					int aheadC = ((birdX[i] + 2) >> 2) + 3 * dx[i], aheadR = ((birdY[i] + 2) >> 2) + 3 * dy[i];
					if (birdState[i] == 3 && Math.abs(aheadC - c) + Math.abs(aheadR - r) <= 1) danger[r][c] = true;
				}
			}
		}
	}

	/** The key that leads from the cell the airship turns at next towards the goal, 0 for none. */
	private int nextAction(Goal goal, boolean avoidBirds) {
		int x = read("playerX"), y = read("playerY");
		// Rounds up along the direction of movement; for example, x 9 moving right gives 12 >> 2 =
		// 3, otherwise 2.
		int column = (read("nextDx") > 0 ? x + 3 : x) >> 2, row = (read("nextDy") > 0 ? y + 3 : y) >> 2;
		if (column > 25 || row > 19) return 0;
		int[][] first = new int[20][26];
		// Each of the 20 * 26 = 520 cells is queued at most once.
		int[] queue = new int[520];
		int head = 0, tail = 0;
		queue[tail++] = row * 26 + column;
		// 0 marks a cell as unvisited and -1 marks the start; every game action key is above 0, so
		// a positive value is the key of the first step.
		first[row][column] = -1;
		while (head < tail) {
			int r = queue[head] / 26, c = queue[head++] % 26;
			// The search is breadth-first, so the first cell found is one of the nearest; the
			// start cell itself never counts.
			if (first[r][c] > 0 && goal.wants(c, r)) return first[r][c];
			for (int d = 0; d < 4; d++) {
				int nr = r + DY[d], nc = c + DX[d];
				// Cells below 8 can be flown through.
				if (grid[nr][nc] < 8 && first[nr][nc] == 0 && !(avoidBirds && danger[nr][nc])) {
					first[nr][nc] = first[r][c] > 0 ? first[r][c] : ACTIONS[d];
					queue[tail++] = nr * 26 + nc;
				}
			}
		}
		return 0;
	}
}
