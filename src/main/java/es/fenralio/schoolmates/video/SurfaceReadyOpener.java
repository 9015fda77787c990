package es.fenralio.schoolmates.video;

import android.content.Context;

/**
 * this opens video source on surfaceready
 * 
 */
final class SurfaceReadyOpener implements VideoController.SurfaceReadyListener {
	
	private final VideoPlayer player;

	private final Context context;
	
	private final String src;
	
	/**
	 * Instantiate a surfaceready listener that triggers a videoplayer to open
	 * the given source
	 * 
	 * @param player
	 *            the videoplayer
	 * @param ctx
	 *            the android context
	 * @param src
	 *            the source to open
	 */
	SurfaceReadyOpener(final VideoPlayer player, final Context ctx,
			final String src) {
		this.player = player;
		this.context = ctx;
		this.src = src;
	}
	
	@Override
	public final void onSurfaceReady() {
		// Opening waits for the surface because openSource passes the inline surface holder to
		// setDisplay.
		this.player.openSource(this.context, this.src);
	}
	
}
