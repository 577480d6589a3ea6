/* Stand-in for glutilslib (GL helpers loaded before the rain renderer): empty, raindrop.c holds the entry points. */
