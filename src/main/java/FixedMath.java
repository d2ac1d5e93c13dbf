import java.util.Random;

public final class FixedMath {
	public static final int SQRT_ONE; // see static block
	private static Random random= new Random();
	
	/**
	 * Square root of fixed-point one, computed by Newton iteration.
	 */
	static {
		// 16.16 fixed point: ONE is 1.0, and the start value is 1.5 since + binds before >>.
		final int ONE = 0x10000;
		int x = ONE + ONE >> 1;
		// Each step is x = (x + ONE/x) / 2; eight steps converge to about 1.0 in this format.
		for(int i= 0; i < 8; i++) x = x + divide(ONE, x) >> 1;
		SQRT_ONE = x;
	}
	
	/**
	 * Multiplies two fixed point values, shifting the result down 16-bits.
	 * @param val1 - Multiplicand (fixed point).
	 * @param val2 - Multiplier (fixed point).
	 * @return Fixed point product.
	 */	
	public static int multiply(int val1, int val2) {
		return (int) (((long) val1 * val2) >> 0x10);
	}
	
	/**
	 * Divides two fixed point values.
	 * @param val1 - Dividend (fixed point).
	 * @param val2 - Divisor (fixed point).
	 * @return Fixed point quotient.
	 */
	public static int divide(int val1, int val2) {
        // Shifting by 32 and back by 16 keeps extra precision; a zero divisor throws
        // ArithmeticException.
        return (int) ((((long)val1 << (0x10L + 0x10L)) / val2) >> 0x10L);
	}

	/**
	 * @return random fixed point value from 0 to 1
	 */
	public static final int randomFraction() {
		int value = random.nextInt();
		// ~value is -value - 1, so Integer.MIN_VALUE too becomes 0..2^31-1.
		if(value < 0) value = ~value;
		// Scales 0..2^31-1 to 0..0x10000, i.e. 0.0 to 1.0.
		return (int) (((long) value << 16) / 2147483647L);
	}
}
