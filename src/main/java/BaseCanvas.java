/*
 * Collects key presses as single-bit flags on a full-screen game canvas, accepting only keys whose
 * bit is set in enabledKeys and, while deferring, setting a key aside instead of queuing it.
 */
import javax.microedition.lcdui.game.GameCanvas;

// base game canvas handling key input
abstract class BaseCanvas extends GameCanvas implements Component
{
	//==============================================================================
	// CONSTRUCTORS
	//==============================================================================
	
	BaseCanvas()
	{
		super(false);
		setFullScreenMode(true);
	}


    //==============================================================================
	// VARIABLES
	//==============================================================================

    // Game.
    int pendingKeys, lastKey, deferredKey, enabledKeys;
    boolean deferring;

    final void queueKey(int key)
    {
        if ((enabledKeys & key) == 0)
            return;
        if (deferring)
        {
            // While deferring, the key's bit is cleared, so that key is ignored until enabled
            // again.
            enabledKeys &= ~key;
            deferredKey = key;
            return;
        }
        pendingKeys |= key;
        lastKey = key;
    }
}
