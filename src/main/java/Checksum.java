/**
 * Signs a score text for the score SMS and the online score payload; the score server computes
 * the same value to check what it receives.
 */
public final class Checksum {
	public static String compute(String text) {
		int hash = 0x2F5A17;
		for(int i = 0; i < text.length(); i++) {
			hash = (hash << 5) - hash + text.charAt(i);
			hash ^= hash >>> 13;
		}
		return Integer.toHexString(hash);
	}
}
