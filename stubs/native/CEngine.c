/* Stand-in for CEngine (engine core loaded before the rain renderer): empty, raindrop.c holds the entry points. */
