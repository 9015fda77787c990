package es.fenralio.schoolmates.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Grabs single frames from a local video file.
 */
public final class FrameGrabber {
	
	/** The retriever. */
	private final MediaMetadataRetriever retriever;
	
	/** The duration ms. */
	private final long durationMs;
	
	/**
	 * Open.
	 *
	 * @param file the file
	 * @return the frame grabber
	 */
	public static FrameGrabber open(final String file) {
		// Returns null for a null or empty path, a missing file, or any failure while reading
		// metadata.
		if (file != null && !file.isEmpty()) {
			final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try {
				final File f = new File(file);
				if (f.exists()) {
					mediaMetadataRetriever.setDataSource(f.getAbsolutePath());
					// A missing or non-numeric value throws NumberFormatException, and open
					// returns null.
					final long durationMs = Long
							.parseLong(mediaMetadataRetriever
									.extractMetadata(9));
					return new FrameGrabber(mediaMetadataRetriever, durationMs);
				}
			}
			catch (final NumberFormatException exception) {
				// nothing to do
			}
			catch (final Exception exception) {
				(new StringBuilder())
						.append("MediaMetadataRetriever got exception:")
						.append(exception);
			}
			try {
				mediaMetadataRetriever.release();
			}
			catch (final Exception exception) {
				// nothing to do
			}
		}
		return null;
	}
	
	/**
	 * Instantiates a new frame grabber.
	 *
	 * @param mediaMetadataRetriever the media metadata retriever
	 * @param mduration the duration in ms
	 */
	private FrameGrabber(final MediaMetadataRetriever mediaMetadataRetriever, final long mduration) {
		this.retriever = mediaMetadataRetriever;
		this.durationMs = mduration;
	}
	
	/**
	 * Gets the frame at.
	 *
	 * @param time the time
	 * @return the frame at
	 */
	public Bitmap getFrameAt(final long time) {
		try {
			// Milliseconds to microseconds, e.g. 1500 ms becomes 1500000 µs.
			final long timeUs = time * 1000;
			// CLOSEST_SYNC returns the nearest sync frame, which may differ from the requested
			// time.
			final Bitmap bp = this.retriever.getFrameAtTime(timeUs,
					MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			return bp;
		}
		catch (final IllegalArgumentException exception) {
			(new StringBuilder())
					.append("getFrameAtTime got exception:").append(
							exception);
		}
		catch (final OutOfMemoryError exception) {
			// nothing to do here
		}
		// Reached after an invalid time or running out of memory, so callers must handle null.
		return null;
	}
	
	/**
	 * Gets the proportional time.
	 *
	 * @param top the top
	 * @param bottom the bottom
	 * @return the proportional time
	 */
	long getProportionalTime(final int top, final int bottom) {
		if (bottom > 0) {
			// Scales the duration by top/bottom using long arithmetic, e.g. 60000 ms with 1/4
			// gives 15000.
			return (this.durationMs * top) / bottom;
		}
		// A zero or negative bottom yields 0 instead of dividing.
		return 0;
	}

	/**
	 * Releases the retriever. The grabber must not be used afterwards.
	 */
	public void release() {
		try {
			this.retriever.release();
		}
		catch (final Exception exception) {
			// nothing to do
		}
	}

}
