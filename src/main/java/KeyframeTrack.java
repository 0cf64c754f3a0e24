public final class KeyframeTrack {

	private int type;

	/** Values at each keyframe, same length as {@link #times}. */
	private int[] values;

	/** Start time of each keyframe. */
	private int[] times;

	/** Interpolation mode for each keyframe. */
	private int[] modes;

	/** Total duration of the track, used when wrapping past the last keyframe. */
	private int length;
	private static final int[] EMPTY_INTS = new int[0];

	public KeyframeTrack(final int type, final int length) {
		this.type = type;
		this.length = length;
	}

	/**
	 * Record layout: a count byte, then per keyframe an int time, a mode byte and a value whose
	 * width depends on type.
	 */
	public final void readKeyframes(final StreamBuffer in, final boolean compact) {
		final int count;
		// A count of 0 shares one empty array instead of allocating.
		if ((count = in.readUnsignedByte()) == 0) {
			this.values = KeyframeTrack.EMPTY_INTS;
			this.times = KeyframeTrack.EMPTY_INTS;
			this.modes = KeyframeTrack.EMPTY_INTS;
		} else {
			this.values = new int[count];
			this.times = new int[count];
			this.modes = new int[count];
		}
		for (int i = 0; i < count; ++i) {
			this.times[i] = in.readInt();
			this.modes[i] = in.readUnsignedByte();
			// For types outside 0..5 no value bytes are read and the value stays -1.
			int value = -1;
			readValue:
			{
				if (this.type == 0 || this.type == 3 || this.type == 4) {
					value = in.readInt();
				} else {
					if (this.type != 1 && this.type != 2) {
						if (this.type != 5) {
							break readValue;
						}
						value = in.readInt();
						break readValue;
					} else {
						// Types 1 and 2 read a signed byte in compact form and a short otherwise.
						if (compact) {
							value = in.readByte();
						} else {
							value = in.readShort();
						}
						break readValue;
					}
				}
			}
			this.values[i] = value;
		}
	}

	/**
	 * Evaluates the track at the given time, interpolating between keyframes.
	 *
	 * @param elapsed time since the start of the track
	 * @param wraparound if true, interpolates past the last keyframe back to the first
	 * @return the interpolated value
	 */
	public final int valueAt(final int elapsed, final boolean wraparound) {
		if (this.times.length == 0) {
			if (this.type == 0) {
				return -8355712; // opaque mid-gray, 0xFF808080
			}
			if (this.type == 3 || this.type == 4) {
				// Types 3 and 4 default to 1024 when the track is empty.
				return 1024;
			}
			return 0;
		}

		// Find the last keyframe <= elapsed time (linear scan from end)
		int segment = -1;
		// If elapsed is before the first keyframe time, segment stays -1 and the array access below
		// throws.
		for (int i = this.times.length; --i >= 0; ) {
			if (elapsed >= this.times[i]) {
				segment = i;
				break;
			}
		}

		// Mode 1 = hold the keyframe's value
		if (this.modes[segment] == 1) {
			return this.values[segment];
		}

		final int segmentElapsed = elapsed - this.times[segment];
		int nextIndex = segment + 1;
		int segmentDuration;
		if (nextIndex == this.times.length) {
			if (!wraparound) {
				return this.values[segment];
			}
			// Wrapping uses the track length as the end of the last segment; elapsed past length
			// is not clamped.
			segmentDuration = this.length - this.times[segment];
			nextIndex = 0;
		} else {
			segmentDuration = this.times[nextIndex] - this.times[segment];
		}

		final int fromValue = this.values[segment];
		final int toValue = this.values[nextIndex];

		// Mode 0 = interpolation done by ImageLoader
		if (this.modes[segment] == 0) {
			if (this.type == 0) {
				return ImageLoader.interpolateColor(fromValue, toValue, segmentElapsed, segmentDuration);
			}
			return ImageLoader.interpolate(fromValue, toValue, segmentElapsed, segmentDuration);
		}

		// Mode 2 = quadratic ease-in
		if (this.modes[segment] == 2) {
			if (this.type == 0) {
				// Colours are split into A, R, G and B so that channels do not bleed into each
				// other; >>> keeps alpha unsigned.
				final int interpA = easeIn(fromValue >>> 24, toValue >>> 24, segmentElapsed, segmentDuration);
				final int interpR = easeIn(fromValue >> 16 & 0xFF, toValue >> 16 & 0xFF, segmentElapsed, segmentDuration);
				final int interpG = easeIn(fromValue >> 8 & 0xFF, toValue >> 8 & 0xFF, segmentElapsed, segmentDuration);
				final int interpB = easeIn(fromValue & 0xFF, toValue & 0xFF, segmentElapsed, segmentDuration);
				return interpA << 24 | interpR << 16 | interpG << 8 | interpB;
			}
			return easeIn(fromValue, toValue, segmentElapsed, segmentDuration);
		}

		// Mode 3 = quadratic ease-out
		if (this.modes[segment] == 3) {
			if (this.type == 0) {
				final int interpA = easeOut(fromValue >>> 24, toValue >>> 24, segmentElapsed, segmentDuration);
				final int interpR = easeOut(fromValue >> 16 & 0xFF, toValue >> 16 & 0xFF, segmentElapsed, segmentDuration);
				final int interpG = easeOut(fromValue >> 8 & 0xFF, toValue >> 8 & 0xFF, segmentElapsed, segmentDuration);
				final int interpB = easeOut(fromValue & 0xFF, toValue & 0xFF, segmentElapsed, segmentDuration);
				return interpA << 24 | interpR << 16 | interpG << 8 | interpB;
			}
			return easeOut(fromValue, toValue, segmentElapsed, segmentDuration);
		}

		// Mode 4 = quadratic ease-in-out
		if (this.modes[segment] == 4) {
			if (this.type == 0) {
				final int interpA = easeInOut(fromValue >>> 24, toValue >>> 24, segmentElapsed, segmentDuration);
				final int interpR = easeInOut(fromValue >> 16 & 0xFF, toValue >> 16 & 0xFF, segmentElapsed, segmentDuration);
				final int interpG = easeInOut(fromValue >> 8 & 0xFF, toValue >> 8 & 0xFF, segmentElapsed, segmentDuration);
				final int interpB = easeInOut(fromValue & 0xFF, toValue & 0xFF, segmentElapsed, segmentDuration);
				return interpA << 24 | interpR << 16 | interpG << 8 | interpB;
			}
			return easeInOut(fromValue, toValue, segmentElapsed, segmentDuration);
		}

		return -1;
	}

	/** Returns the number of keyframes in this track. */
	public final int count() {
		return this.times.length;
	}

	/** Quadratic acceleration (mode 2): starts slow, ends fast. */
	private static int easeIn(final int from, final int to, final int t, final int duration) {
		// Divides by duration twice to avoid overflow in t*t*(to-from); a duration of 0 throws ArithmeticException.
		// For example, from=0, to=100, t=5, duration=10 gives 25.
		return (to - from) * (t * t / duration) / duration + from;
	}

	/** Quadratic deceleration (mode 3): starts fast, ends slow. */
	private static int easeOut(final int from, final int to, final int t, final int duration) {
		// Example: from=0, to=100, t=5, duration=10 gives -100*5/10*(5-20)/10 = 75.
		return -(to - from) * t / duration * (t - (duration << 1)) / duration + from;
	}

	/** Quadratic ease-in-out (mode 4): eases in over the first half, out over the second. */
	private static int easeInOut(final int from, final int to, final int t, int duration) {
		final int t2;
		if ((t2 = t << 1) < duration) {
			// First half: half the range eased in; for example, t=2, duration=10, to-from=100 gives
			// 50*(16/10)/10 = 5, since integer steps truncate.
			return (to - from >> 1) * (t2 * t2 / duration) / duration + from;
		}
		final int rest;
		return -(to - from >> 1) * ((rest = t2 - duration) * (rest - (duration << 1)) / duration - duration) / duration + from;
	}

}
