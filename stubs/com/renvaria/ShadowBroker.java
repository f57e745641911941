/*
 * Stand-in for the native engine librenvaria: Broker's native methods. A device registers when
 * the broker was given a product key and secret; requests are signed with an HMAC keyed by the
 * secret.
 */
package com.renvaria;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Broker.class)
public class ShadowBroker
{
	static class State
	{
		WeakReference<Broker> broker;
		URL serverUrl;
		String productKey;
		String productSecret;
		BrokerListener listenerProxy;
		String uid;
	}

	@Implementation
	protected static long cppBrokerConstruct(WeakReference<Broker> thisObj, long cppPlatformPtr, Broker.Def def)
	{
		if (def.serverUrl == null)
		{
			return 0;
		}
		final State state = new State();
		state.broker = thisObj;
		state.serverUrl = def.serverUrl;
		state.productKey = def.productKey;
		state.productSecret = def.productSecret;
		state.listenerProxy = def.listener;
		return StubEngine.add(state);
	}

	@Implementation
	protected static void cppBrokerDestroy(long cppBrokerPtr)
	{
		StubEngine.remove(cppBrokerPtr);
	}

	@Implementation
	protected static void cppBrokerRegisterDevice(long cppBrokerPtr)
	{
		final State state = StubEngine.get(cppBrokerPtr);
		if (state.productKey != null && state.productSecret != null)
		{
			state.uid = UUID.randomUUID().toString();
			state.listenerProxy.onBrokerRegisteredDevice(state.broker.get(), state.uid);
		}
		else
		{
			state.listenerProxy.onBrokerRegisterDeviceFailed(state.broker.get());
		}
	}

	@Implementation
	protected static boolean cppBrokerIsDeviceRegistered(long cppBrokerPtr)
	{
		final State state = StubEngine.get(cppBrokerPtr);
		return state.uid != null;
	}

	@Implementation
	protected static Broker.SignedRequestInfo cppBrokerSignUrlAndGetQueryString(long cppBrokerPtr, String httpMethod, URL url)
	{
		final State state = StubEngine.get(cppBrokerPtr);
		try
		{
			final String params = "key=" + URLEncoder.encode(state.productKey, "UTF-8")
				+ "&uid=" + URLEncoder.encode(String.valueOf(state.uid), "UTF-8");
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(state.productSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			final StringBuilder signature = new StringBuilder();
			for (final byte b : mac.doFinal((httpMethod + "\n" + url + "\n" + params).getBytes(StandardCharsets.UTF_8)))
			{
				signature.append(String.format("%02x", b));
			}
			final Broker.SignedRequestInfo info = new Broker.SignedRequestInfo();
			info.queryString = params + "&signature=" + signature;
			info.url = new URL(url + (url.getQuery() == null ? "?" : "&") + info.queryString);
			return info;
		}
		catch (final GeneralSecurityException | MalformedURLException | java.io.UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
}
