/**
 * Static game balance tables. A class, not an interface: MicroEmulator's class rewriting breaks
 * static interface methods such as createFirstModeTable.
 */
public final class GameConfig {

	static final int[] modeBonusLimits = { 35, 80 };

	/**
	 * Prices of the six shop items in mode 0. Only the last slot differs from secondModeTable: 1000
	 * instead of 700.
	 */
	static final int[] firstModeTable = createFirstModeTable();

	/** Prices in mode 1. */
	static final int[] secondModeTable = { 1200, 500, 500, 800, 600, 700 };

	/** Prices in mode 2; same values as {@link #secondModeTable}. */
	static final int[] thirdModeTable = { 1200, 500, 500, 800, 600, 700 };

	static final int[] scoreSteps = { 10000, 80000, 300000, 550000, 1200000 };

	/** Pairs of {lowerBound, upperBound}. */
	static final int[][] dayBonusRanges = { { 2222, 4444 }, { 4800, 7800 }, { 8000, 12999 } };

	static int[] createFirstModeTable() {
		// Alternative tables, built but not used
		final int[] longVariant = { 1200, 800, 800, 1000, 900, 2000 };
		final int[] shortVariant = { 1200, 800, 800, 1000, 900, 1500 };
		final int[] mediumVariant = { 1200, 800, 800, 1000, 900, 1800 };

		final int[] prices;
		(prices = new int[6])[0] = 1200;
		prices[1] = 500;
		prices[2] = 500;
		prices[3] = 800;
		prices[4] = 600;
		prices[5] = 1000;

		return prices;
	}

}
