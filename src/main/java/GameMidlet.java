/*
 * Runs a game loop on its own thread for a MIDlet whose subclass supplies render, update,
 * handleInput and setPhase. startApp starts the thread once, and a later startApp after pauseApp
 * only flags a resume, which the loop handles on its next pass. Each pass does one-time setup,
 * then, unless paused, measures the frame time, advances the Device timer, calls update with an
 * averaged delta, and drives repaints through Device. setPhase is called with 2 on setup, 1 on
 * resume, 0 on pause, 5 on timer expiry and 3 on exit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

	private long lastTime;
	private int frameIndex;
	private int[] frameTimes;
	private int accumulatedTime;
	private boolean started;
	private boolean initialized;
	protected boolean exiting;
	private boolean forcedExit;
	private boolean paused;
	private boolean resumePending;
	static GameMidlet instance;
	private static Thread gameThread;
	/**
	 * When set, one pass skips advancing the timer; the loop clears it after every unpaused pass.
	 */
	static boolean skipUpdate;
	private boolean renderPaused;

	protected GameMidlet() {
		instance = this;
		Device.register(this);
	}

	@Override
	public void run() {
		try {
			do {
				try {
					if (!initialized) {
						// frameTimes must exist before resetTiming, which writes into it.
						this.frameTimes = new int[8];
						this.resetTiming();
						Device.setup();
						this.setPhase(2);
						initialized = true;
					}
					if (this.resumePending) {
						this.setPhase(1);
						Device.handleEvent(1);
						this.paused = false;
						this.resumePending = false;
						Device.repaint();
					}
					if (!this.paused && !this.exiting) {
						long now;
						int elapsed = (int) ((now = System.currentTimeMillis()) - this.lastTime);
						this.lastTime = now;
						// Rolling sum of the last 8 frame times, each capped at 500 ms
						this.accumulatedTime -= Math.min(this.frameTimes[this.frameIndex], 500);
						this.accumulatedTime += Math.min(elapsed, 500);
						this.frameTimes[this.frameIndex] = elapsed;
						this.frameIndex = this.frameIndex + 1 & 7;
						// delta is the mean of the last eight capped times: one 2000 ms stall
						// among seven 16 ms frames gives (112 + 500) >> 3 = 76.
						int delta = this.accumulatedTime >> 3;
						if (!GameMidlet.skipUpdate) {
							GameTimer timer = Device.getTimer();
							int previousIndex;
							// The previous slot is the one just written, so the timer gets this
							// pass's raw elapsed time, not the capped or averaged value.
							if ((previousIndex = this.frameIndex - 1) < 0) {
								previousIndex = 7;
							}
							int frameTime = this.frameTimes[previousIndex];
							// A limit of 0 means the timer never expires; otherwise exceeding it
							// deactivates the timer and sets state 1.
							if (timer.active && timer.limit != 0) {
								if ((timer.elapsed += frameTime) > timer.limit) {
									timer.state = 1;
									timer.active = false;
									GameMidlet.instance.setPhase(5);
								}
							}
						}
						GameMidlet.skipUpdate = false;
						// With renderPaused set, update is skipped but events and repaints still
						// run each pass.
						if (!this.renderPaused) {
							this.update(delta);
						}
						Device.handleEvent(2);
						Device.repaint();
						Device.serviceRepaints();
					}
					Thread.sleep(1L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} while (!this.exiting);
		} catch (Throwable t) { throw t; }
		// A forced exit already ran its phase change in destroyApp, so only a normal exit finishes
		// here.
		if (this.exiting && !this.forcedExit) {
			Device.stopEffect();
			Device.shutdown();
			this.setPhase(3);
			this.notifyDestroyed();
		}
	}

	@Override
	protected void destroyApp(boolean unconditional) {
		Device.stopEffect();
		Device.shutdown();
		this.forcedExit = unconditional;
		this.exiting = true;
		if (this.forcedExit) {
			this.setPhase(3);
			try {
				if (GameMidlet.gameThread != null) {
					// Waits for run to see exiting and leave its loop.
					GameMidlet.gameThread.join();
					GameMidlet.gameThread = null;
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	protected void pauseApp() {
		// The paused flag makes repeated pauseApp calls do nothing until a resume is handled.
		if (!this.paused) {
			Device.pauseMusic();
			Device.stopEffect();
			this.setPhase(0);
			Device.handleEvent(0);
			this.paused = true;
		}
	}

	@Override
	protected void startApp() {
		if (this.started && this.paused) {
			// Resetting lastTime keeps the time spent paused from counting as one long frame.
			this.lastTime = System.currentTimeMillis();
			this.resumePending = true;
			return;
		}
		if (!this.started) {
			Device.activate(true);
			if (GameMidlet.gameThread == null) {
				(GameMidlet.gameThread = new Thread(this)).start();
			}
			this.started = true;
		}
	}

	public abstract void render(final Graphics graphics);

	public abstract void update(final int delta);

	public abstract void handleInput(final int key, final int state);

	public abstract void setPhase(final int phase);

	public final void resetTiming() {
		this.lastTime = System.currentTimeMillis();
		this.frameIndex = 0;
		for (int i = 0; i < 8; ++i) {
			this.frameTimes[i] = 0;
		}
		this.accumulatedTime = 0;
	}

	public void clearArea(final Graphics graphics, final int width, final int height, int option) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
	}

	public static boolean openUrl(final String url) {
		boolean success = true;
		try {
			// A true result from platformRequest means the MIDlet has to exit before the request
			// is served.
			if (GameMidlet.instance.platformRequest(url)) {
				GameMidlet.instance.destroyApp(false);
			}
		} catch (Exception ex) {
			// false is returned only when the request throws.
			success = false;
		}
		return success;
	}

	public final void setRenderPaused(final boolean renderPaused) {
		this.renderPaused = renderPaused;
		// Music and effects stop whether renderPaused is being set or cleared.
		Device.pauseMusic();
		Device.stopEffect();
	}

}
