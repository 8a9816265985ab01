package com.lorrolor.categories;

/**
 * Holds the categories last loaded by CategoriesFragment, one entry per category in feed order
 * in each array, and the category the user opened.
 */
public class FeedAccount {
	
	private static FeedAccount instance = null;
	
	/**
	 * The category ids, matched against each post's categoryid.
	 */
	private String[] itemIDArray;
	/**
	 * The category names.
	 */
	private String[] titleArray;
	/**
	 * Picture URL of each category (from its first post), "" or null while it has none.
	 */
	private String[] picArray;
	private int selectionIndex = 0;
	
	private FeedAccount() {
	}
	
	public static synchronized FeedAccount getInstance() {
		if (instance == null)
			instance = new FeedAccount();
		return instance;
	}
	
	public String[] getItemIDArray() {
		return itemIDArray;
	}
	
	public void setItemIDArray(String[] itemIDArray) {
		this.itemIDArray = itemIDArray;
	}
	
	public String[] getTitleArray() {
		return titleArray;
	}
	
	public void setTitleArray(String[] titleArray) {
		this.titleArray = titleArray;
	}
	
	public String[] getPicArray() {
		return picArray;
	}
	
	public void setPicArray(String[] picArray) {
		this.picArray = picArray;
	}
	
	public int getSelectionIndex() {
		return selectionIndex;
	}
	
	public void setSelectionIndex(int index) {
		selectionIndex = index;
	}
}
