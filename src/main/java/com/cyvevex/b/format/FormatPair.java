package com.cyvevex.b.format;

// Represents a pair of formattable instances
public class FormatPair {
	private Formattable first = null;
	private Formattable second = null;

	public FormatPair(Formattable first, Formattable second) {
		this.first = first;
		this.second = second;
	}

	// Gets the textual representation of the pair
	@Override
	public String toString() {
		String first = "";
		String second = "";

		if (this.first != null) {
			first = this.first.toString();
		}

		if (this.second != null) {
			second = this.second.toString();
		}
		
		// A null or empty second element gives the first text alone with no "=", e.g. ("a", null)
		// gives "a"; a null first with "b" gives "=b".
		if (second.length() == 0) {
			return first;
		} else {
			return first + "=" + second;
		}
	}

	// Gets the first element of the pair
	public Formattable getFirst() {
		return first;
	}

	// Gets the second element of the pair
	public Formattable getSecond() {
		return second;
	}

    // Represents any instance of a textual pattern
    public interface Formattable {
    }
}
