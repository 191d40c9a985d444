/*
 * Key and value pair with an ordered, growable list of named, sized fields that addField appends
 * to.
 */
package com.cyvevex.dp4mobile.common.core.dialogs.items;

import java.util.ArrayList;
import java.util.List;

public class Template {

	private final String key;

	private final String value;

	private final List<Field> fields;

	public Template(String key, String value) {
		this.key = key;
		this.value = value;
		this.fields = new ArrayList<>();
	}

	/**
	 * Non-static inner class: each Field belongs to an enclosing Template, and addField creates it
	 * through that instance.
	 */
	public class Field {

		private final String name;

		private final int size;

		protected Field(String name, int size) {
			this.name = name;
			this.size = size;
		}

		public String getName() {
			return name;
		}

		public int getSize() {
			return size;
		}
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns the live list, so callers can add or remove fields directly.
	 */
	public List<Field> getFields() {
		return fields;
	}

	public void addField(String name, int size) {
		fields.add(new Field(name, size));
	}
}
