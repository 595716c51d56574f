/*
 * Hands objects between threads in arrival order; pull blocks until an item is there, and the name
 * serves only toString.
 */
package kr.co.solledor.sasapi.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * An unbounded FIFO whose pull waits for an item.
 */
public class Queue {

	private final String name;
	private final LinkedBlockingQueue<Object> items = new LinkedBlockingQueue<Object>();

	public Queue(String name) {
		this.name = name;
	}

	public void put(Object item) {
		// This never blocks because the queue has no bound, and a null item throws.
		items.add(item);
	}

	public Object pull() throws InterruptedException {
		return items.take();
	}

	public int size() {
		return items.size();
	}

	@Override
	public String toString() {
		return name;
	}
}
