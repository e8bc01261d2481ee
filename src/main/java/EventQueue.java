import java.util.Vector;

// queue of timed events
final class EventQueue
{
	private Vector events = new Vector();

	/**
	 * Queues event id with its argument, due delay ms from now. An event posted with flagStop
	 * drops what is queued before it.
	 */
	final void post(int id, int arg, long delay, int flags)
	{
		if ((flags & Game.flagStop) != 0)
			events.removeAllElements();
		events.addElement(new long[] {id, arg, Game.clock + delay});
	}
}
