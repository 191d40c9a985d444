package com.cyvevex.dp4mobile.common.placeholder;

/**
 * Interface fields are implicitly static final, so every user shares this one array; for example,
 * tokens[2] is "%_DTF3_%".
 */
public interface PlaceholderTokens {
	/*
	 * Zero index in the array corresponds to DTF 1.
	 */
	String[] tokens = new String[]{
			"%_DTF1_%",
			"%_DTF2_%",
			"%_DTF3_%",
			"%_DTF4_%",
			"%_DTF5_%",
			"%_DTF6_%",
			"%_DTF7_%",
			"%_DTF8_%"
	};
}
