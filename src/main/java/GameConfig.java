/**
 * Static game balance tables.
 */
public interface GameConfig {

	int[] zoneLimits = { 35, 80 };

	/**
	 * Only the last slot differs from priceTable: 1000 instead of 700.
	 */
	int[] speedTable = createSpeedTable();

	int[] priceTable = { 1200, 500, 500, 800, 600, 700 };

	/** Same values as {@link #priceTable}. */
	int[] priceTableAlt = { 1200, 500, 500, 800, 600, 700 };

	int[] scoreSteps = { 10000, 80000, 300000, 550000, 1200000 };

	/** Pairs of {lowerBound, upperBound}. */
	int[][] rangeTable = { { 2222, 4444 }, { 4800, 7800 }, { 8000, 12999 } };

	static int[] createSpeedTable() {
		// Alternative tables, built but not used
		final int[] longVariant = { 1200, 800, 800, 1000, 900, 2000 };
		final int[] shortVariant = { 1200, 800, 800, 1000, 900, 1500 };
		final int[] mediumVariant = { 1200, 800, 800, 1000, 900, 1800 };

		final int[] array;
		(array = new int[6])[0] = 1200;
		array[1] = 500;
		array[2] = 500;
		array[3] = 800;
		array[4] = 600;
		array[5] = 1000;

		return array;
	}

}
