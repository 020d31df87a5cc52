/*
 * Callback interface for receiving a single Android InputEvent.
 */
package app.home;

import android.view.InputEvent;

public interface InputEventListener {
	void onInputEvent(InputEvent event);
}
