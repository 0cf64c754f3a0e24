import java.util.Random;

/**
 * Fixed-point sine and cosine and bounded random numbers.
 */
public final class MathUtil {

	private static final Random random = new Random();

	private MathUtil() {
	}

	/**
	 * Uniform in [0, n) for positive n, in (n, 0] for negative n, and 0 for 0.
	 */
	public static int randomBelow(final int n) {
		if (n > 0) {
			return random.nextInt(n);
		}
		if (n < 0) {
			return -random.nextInt(-n);
		}
		return 0;
	}

	/**
	 * angle in 16-bit units (65536 = a full turn); result with 15 fraction bits.
	 */
	public static int sin(final int angle) {
		// & 0xFFFF wraps any angle, negative ones too, into one turn; sin(16384), a quarter turn,
		// is 32768.
		return (int) (Math.sin((angle & 0xFFFF) * Math.PI / 32768.0) * 32768.0);
	}

	public static int cos(final int angle) {
		return (int) (Math.cos((angle & 0xFFFF) * Math.PI / 32768.0) * 32768.0);
	}
}
