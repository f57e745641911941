package com.renvaria;

/**
 * Calls are posted asynchronously to the RenvaRia thread by Broker's listener proxy.
 */
public interface BrokerListener
{
	public void onBrokerRegisteredDevice(Broker broker, String uid);

	public void onBrokerRegisterDeviceFailed(Broker broker);
}
