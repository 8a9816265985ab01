package com.lorrolor;

/**
 * Holds the blog posts last loaded by BlogsFragment, one entry per post in feed order in each
 * array, and which post the blog screens show. One instance is shared by the list, the post pager
 * and the photo screen.
 */
public class FeedAccount {
	
	private static FeedAccount instance = null;
	
	private String[] itemIDArray;
	private String[] titleArray;
	private String[] linkArray;
	private String[] dateArray;
	private String[] descriptionArray;
	/**
	 * Thumbnail URL of each post, "" when the post has no image.
	 */
	private String[] picArray;
	/**
	 * The post tapped in the list: the pager's first page.
	 */
	private int selectionIndex = 0;
	/**
	 * The post on the pager's current page.
	 */
	private int currentIndex = 0;
	/**
	 * The post whose image the photo screen enlarges.
	 */
	private int itemInView = 0;
	private String blogTitle;
	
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
	
	public String[] getLinkArray() {
		return linkArray;
	}
	
	public void setLinkArray(String[] linkArray) {
		this.linkArray = linkArray;
	}
	
	public String[] getDateArray() {
		return dateArray;
	}
	
	public void setDateArray(String[] dateArray) {
		this.dateArray = dateArray;
	}
	
	public String[] getDescriptionArray() {
		return descriptionArray;
	}
	
	public void setDescriptionArray(String[] descriptionArray) {
		this.descriptionArray = descriptionArray;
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
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}
	
	public int getItemInView() {
		return itemInView;
	}
	
	public void setItemInView(int index) {
		itemInView = index;
	}
	
	public String getBlogTitle() {
		return blogTitle;
	}
	
	public void setBlogTitle(String blogTitle) {
		this.blogTitle = blogTitle;
	}
}
