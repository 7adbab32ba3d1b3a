package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory store shared by the controllers, services and listeners of this
 * gateway. A value added with a time to live (in milliseconds) is gone once
 * that time has passed.
 */
public class MemoryStore {

	private static final Map<String, Object[]> STORE = new ConcurrentHashMap<String, Object[]>();

	private MemoryStore() {
	}

	public static void add(String key, Object value) {
		add(key, value, Long.MAX_VALUE);
	}

	public static void add(String key, Object value, long timeToLiveInMillis) {
		long now = System.currentTimeMillis();
		// Caps the expiry instead of letting it overflow. add without a TTL passes Long.MAX_VALUE,
		// and now + Long.MAX_VALUE would wrap to a negative time and expire at once.
		long expiresAt = timeToLiveInMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeToLiveInMillis;
		STORE.put(key, new Object[] { value, expiresAt });
	}

	public static Object get(String key) {
		Object[] entry = STORE.get(key);
		if (entry == null) {
			return null;
		}
		if (System.currentTimeMillis() >= (Long) entry[1]) {
			// The two-argument remove drops only this expired entry, not a value another thread
			// has put in the meantime.
			STORE.remove(key, entry);
			return null;
		}
		return entry[0];
	}

	public static void delete(String key) {
		STORE.remove(key);
	}
}
