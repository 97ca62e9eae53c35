/*
 * Holds the theme index an activity last applied; -1 means none yet.
 */
package app.ui;

public class ThemeState
	{
	public int theme = -1;
	}

// EOF
