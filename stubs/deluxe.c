/*
 * Stand-in for the game's native engine libdeluxe.so, which is not part of this repository. The
 * build compiles it with gcc for this machine so that System.loadLibrary("deluxe") and System.load
 * really load a library; it holds no game code.
 */
int deluxe_stub(void) { return 1; }
