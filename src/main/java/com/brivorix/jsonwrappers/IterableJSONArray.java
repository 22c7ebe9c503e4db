/*
 * Lets a JSONArray be used in a for-each loop, passing each element through convert before
 * returning it.
 */
package com.brivorix.jsonwrappers;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;

public class IterableJSONArray<T> implements Iterable<T> {
	private JSONArray array = null;
	
	public IterableJSONArray(JSONArray values) throws JSONException {
		array = values;
	}
	
	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private int index = 0;
			
			@Override
			public boolean hasNext() {
				// Reads the live length each time, so elements appended during iteration are
				// visited.
				return (index < array.length());
			}
			
			@Override
			public T next() {
				try {
					return convert(array.get(index++));
				} catch (JSONException e) {
					// Reading past the end raises NoSuchElementException, as the Iterator contract
					// requires.
					throw new NoSuchElementException();
				}
			}
			
			@Override
			public void remove() {
				// do nothing
			}
		};
	}
	
	public T convert(Object obj) {
		return (T)obj;
	}
}
