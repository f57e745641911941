/*
 * Declares the callbacks a Controller reports through its ListenerProxy, which runs each one on
 * the RenvaRia thread; the two boolean message methods tell the controller whether a server
 * message was consumed.
 */
package com.renvaria;

import org.json.JSONObject;

public interface ControllerListener
{
	public boolean onReceivedServerMessage(Controller controller, byte[] data);
	public boolean onReceivedServerMessage(Controller controller, JSONObject json);
	public void onStopped(Controller controller);
	public void onTopPageChanged(Controller controller, int topPageIndex);
	public void onMouseClicked(Controller controller, int x, int y);
	public void onSoftKeyboardVisiblityChanged(Controller controller, boolean isVisible);
	public void onLoupeEnabledOrDisabled(Controller controller, boolean enabled);
}
