package com.cyvevex.dp4mobile.common.config;

import com.cyvevex.dp4mobile.common.config.model.base.ActivationBase;

import java.util.ArrayList;
import java.util.List;

public class ApplicationList
extends ActivationBase {

	private String name;
	private int index;
	private List<Object> items;

	/**
	 * Constructor of the ApplicationList
	 */
	public ApplicationList() {
		super("Applications");
		// Starts at -1, which is not a valid position in items, until setIndex is called.
		this.index = -1;
		this.items = new ArrayList<Object>();
	}

	/**
	 * @return the items
	 */
	public List<Object> getItems() {
		// Returns the live list, not a copy, so callers add and remove items through it.
		return items;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}



	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}
}
