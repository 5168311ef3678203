/* Stand-in for the game's native engine (libmain.so, not rebuilt): an empty library, so that
 * SaveDataProvider's System.loadLibrary("main") finds it. */
