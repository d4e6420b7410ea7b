/*
 * Stand-in for Google Play services' data buffer: a list of loaded entries.
 */
package com.google.android.gms.common.data;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {
	private final List<T> entries;

	protected AbstractDataBuffer(List<T> entries) {
		this.entries = entries;
	}

	public int getCount() {
		return entries.size();
	}

	@Override
	public Iterator<T> iterator() {
		return entries.iterator();
	}

	/**
	 * Frees nothing, unlike Play services, where release closes the buffer's data.
	 */
	public void release() {
	}

	public void close() {
		release();
	}
}
