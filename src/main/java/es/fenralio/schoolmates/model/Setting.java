/*
 * Pairs an ad slot with one of the Mode constants. The field defaults to THIRD, but the only
 * constructor overwrites it with the value passed in.
 */
package es.fenralio.schoolmates.model;

public final class Setting
{
	public AdSlot slot;

	public int mode = Mode.THIRD;

	public static final class Mode
	{
		public static final int FIRST = 1;
		public static final int SECOND = 2;
		public static final int THIRD = 3;
		private static final int[] ALL = {FIRST, SECOND, THIRD};

		protected Mode()
		{
		}
	}

	public Setting(AdSlot slot, int mode)
	{
		this.slot = slot;
		this.mode = mode;
	}
}
