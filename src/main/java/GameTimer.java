/**
 * Play-time limit that GameMidlet advances each frame. limit and elapsed are in milliseconds
 * (limit 0 = none); state becomes 1 when the limit is passed.
 */
public final class GameTimer {

	boolean active;
	int limit;
	int elapsed;
	/**
	 * Stays 0 while limit is 0, as there is then no limit to pass.
	 */
	int state;
}
