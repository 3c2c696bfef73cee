/*
 * Holds the display strings, path and icon tag for one browser entry, and orders entries by name
 * ignoring letter case.
 */
package com.alreno.filtercamera.SimpleBrowser;

public class FileItem implements Comparable{
	
	private String name;
	private String info;
	private String date;
	private String path;
	private String icon;
	
	public FileItem(String name, String info, String date, String path, String icon) 
	{
		this.name = name;
		this.info = info;
		this.date = date;
		this.path = path;
		this.icon = icon;
	}
	public String getName()
	{
		return name;
	}
	public String getInfo()
	{
		return info;
	}
	public String getDate(){return date;}
	/**
	 * Throws IllegalArgumentException when this item's name is null; a null name on the other item
	 * fails inside the comparison instead.
	 */
	public int compareTo(FileItem other) {
		if(this.name != null){
			return this.name.toLowerCase().compareTo(other.getName().toLowerCase());
		}
		else throw new IllegalArgumentException();
	}
	@Override
	public int compareTo(Object o) {
		
		return compareTo((FileItem)o);
	}
	public String getPath() {
		return path;
	}
	public String getIcon() {
		return icon;
	}
}
