package es.fenralio.schoolmates.video;

import java.util.TimerTask;

/**
 * this updates the progress view periodically while the user is not seeking
 * 
 */
final class ProgressTask extends TimerTask {
	
	private final VideoPlayer player;
	
	/**
	 * Instantiate a new progress task
	 * 
	 * @param player
	 *            the videoplayer
	 */
	ProgressTask(final VideoPlayer player) {
		this.player = player;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public final void run() {
		// Skipped while the user drags, so the periodic update does not overwrite the dragged
		// position.
		if (!this.player.seeking) {
			// Polling after the player left a valid state (for example released between ticks)
			// throws here and is ignored.
			try {
				final int pos = this.player.getCurrentPosition();
				final int dur = this.player.getDuration();
				if (this.player.activeController != null) {
					this.player.activeController.updateProgress(pos, dur);
				}
			}
			catch (final IllegalStateException e) {
				// nothing to do
			}
		}
	}
}
