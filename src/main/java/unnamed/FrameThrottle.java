/*
 * Paces a loop to a target rate by sleeping, on each throttle call, for the period minus the
 * average recent lag. Lag samples are kept in a ring buffer with a running total. A lag above the
 * threshold clears the average and sleeps a full period instead.
 */
package unnamed;

public final class FrameThrottle {
	private final long periodNanos;
	private final int windowSize;
	private final long lagThresholdNanos;
	private final long[] history;
	private int historyIndex;
	private int historyFilled;
	private long sleepMillis;
	private int sleepNanos;
	private long lastTimeNanos;
	private long delayNanos;
	private long totalNanos;

	private FrameThrottle(long periodNanos, int windowSize, long lagThresholdNanos) {
		if (periodNanos < 1L) {
			throw new IllegalArgumentException("periodNanos < 1");
		} else {
			this.periodNanos = periodNanos;
			this.windowSize = 100;
			this.lagThresholdNanos = lagThresholdNanos;
			this.history = new long[this.windowSize];
			this.sleepMillis = periodNanos / 1000000L;
			this.sleepNanos = (int) (periodNanos % 1000000L);
			this.delayNanos = periodNanos;
		}
	}

	public FrameThrottle(double rate) {
		// For a rate of 60, the period is 16666666 ns, which splits into a sleep of 16 ms plus
		// 666666 ns.
		this((long) (1.0E9D / rate), 100, 1000000000L);
	}

	public final void throttle() throws InterruptedException {
		// Milliseconds converted to nanoseconds, so timing only has 1 ms resolution.
		long now = System.currentTimeMillis() * 1000000L;
		// Lag is the time since the last call minus the delay slept then. On the first call
		// lastTimeNanos is 0, so the lag is huge and takes the reset branch.
		long lag = now - this.lastTimeNanos - this.delayNanos;
		this.lastTimeNanos = now;
		// Read before being overwritten, so it can be taken off the total once the window is full.
		long oldest = this.history[this.historyIndex];
		this.history[this.historyIndex] = lag;
		this.totalNanos += lag;
		this.historyIndex = (this.historyIndex + 1) % this.windowSize;
		if (lag > this.lagThresholdNanos) {
			// too far behind: drop the history and sleep a full period
			this.historyFilled = 0;
			this.totalNanos = 0L;
			Thread.sleep(this.sleepMillis, this.sleepNanos);
		} else {
			if (this.historyFilled == this.windowSize) {
				this.totalNanos -= oldest;
			} else {
				++this.historyFilled;
			}

			// historyFilled is at least 1 here, so there is no division by zero.
			long averageLag = this.totalNanos / this.historyFilled;
			// With a period of 16666666 ns and an average lag of 2000000 ns, the delay is 14666666
			// ns, giving a sleep of 14 ms plus 666666 ns.
			this.delayNanos = this.periodNanos - averageLag;
			if (this.delayNanos < 0L) {
				this.delayNanos = 0L;
			}

			this.sleepMillis = this.delayNanos / 1000000L;
			this.sleepNanos = (int) (this.delayNanos % 1000000L);
			Thread.sleep(this.sleepMillis, this.sleepNanos);
		}
	}
}
