/*
 * Callback contract for connection outcomes; a failure carries one of five FailureType categories
 * and a params map.
 */
package com.renvaria;

import java.util.Map;

public interface ConnectionListener
{
	enum FailureType
	{
		CONNECTION,
		AUTHENTICATION,
		HTTP,
		LIVE_CIRRUS,
		SESSION
	}

	public void onConnectionSucceeded(Connection connection, Map<String, Object> params);

	public void onConnectionFailed(Connection connection, FailureType failureType, Map<String, Object> params);

	public void onConnectionDisconnected(Connection connection);
}
