/**
 * Returns numerator/denominator as 12-bit fixed point; divide(3, 2) gives 6144.
 */
public final class FixedMath {

    public static final int divide(final int numerator, final int denominator) {
        return (int) ((((long) numerator << 12) << 12) / (denominator << 12));
    }

}
