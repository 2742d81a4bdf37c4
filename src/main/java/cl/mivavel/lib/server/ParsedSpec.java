package cl.mivavel.lib.server;

/**
 * Parses a spec of the form {@code first:second:token,token,...}.
 * The spec is split on ':' and only used when it has at least 3 parts;
 * otherwise all parts stay {@code null}.
 */
final class ParsedSpec {

	private final String first;
	private final String second;
	private final String[] tokens;

	/**
	 * For example "a : b : x,y" gives first "a", second "b" and tokens {"x","y"}. With fewer than
	 * three parts, or a null or empty spec, all fields stay null. Parts after the third are
	 * ignored.
	 */
	ParsedSpec(String spec) {
		String first = null;
		String second = null;
		String[] tokens = null;

		if (spec != null && !spec.isEmpty()) {
			String[] parts = spec.split(":");
			if (parts.length >= 3) {
				first = parts[0].trim();
				second = parts[1].trim();
				// Only the third part as a whole is trimmed, so "x, y" keeps the token " y" with
				// its leading space.
				tokens = parts[2].trim().split(",");
			}
		}

		this.first = first;
		this.second = second;
		this.tokens = tokens;
	}

	final String getFirst() {
		return this.first;
	}

	final String getSecond() {
		return this.second;
	}

	/**
	 * Returns true if the given token is present in the resolved tokens array.
	 * Order is irrelevant and comparison is exact.
	 *
	 * @param token the token to look for
	 * @return true if token exists
	 */
	final boolean contains(String token) {
		// A null token, or a spec that was never parsed, always gives false.
		if (token == null || this.tokens == null) {
			return false;
		}
		for (String t : this.tokens) {
			if (token.equals(t)) {
				return true;
			}
		}
		return false;
	}
}
