/*
 * Wraps a string map so it can travel as a Serializable extra; serialization succeeds only when
 * the map set here is itself serializable.
 */
package com.selmeria.shmarathon.extend;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries a home grid item's map through an Intent.
 */
public class SerializableMap implements Serializable {

	private static final long serialVersionUID = 1L;
	private Map<String, String> map;

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}
}
