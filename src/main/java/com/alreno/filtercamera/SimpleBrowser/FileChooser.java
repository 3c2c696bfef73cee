/*
 * A ListView that browses directories, starting at AppSettings.cornerFolder. Each load lists only
 * subdirectories, with their child counts and modification times, sorted by name ignoring case. A
 * ".." entry is put first unless the folder has no parent or is named sdcard. Tapping a
 * subdirectory or the ".." entry reloads the list for that path. The static dialog and
 * currentDirectory are shared across instances; when dialog is set, its title is updated to the
 * shown path.
 */
package com.alreno.filtercamera.SimpleBrowser;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alreno.filtercamera.AppSettings;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends ListView {

	public static AlertDialog dialog;
	private FileAdapter adapter;
	public static File currentDirectory;
	
	public FileChooser(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		currentDirectory = new File(AppSettings.cornerFolder);

		// List the subdirectories sorted by name
		loadDirectory(currentDirectory);
		
		

		setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileItem item = adapter.getItemAt(position);
				// Only entries tagged directory_icon or directory_up navigate; taps on other
				// entries are ignored.
				if (item.getIcon().equalsIgnoreCase("directory_icon") || item.getIcon().equalsIgnoreCase("directory_up")) {
					currentDirectory = new File(item.getPath());
					loadDirectory(currentDirectory);
				}
			}
		});
	}
	
	private void loadDirectory(File dir) {
		
		// listFiles returns null for a path that is not a readable directory; the loop below then
		// throws, and the catch leaves the list empty.
		File[] allItems = dir.listFiles();

        // The dialog may not be assigned yet, in which case no title is set.
        if (dialog != null) {
       		 final String title = MainActivity.instance.getResources().getString(R.string.current_directory) + dir.getAbsolutePath() + "/";
       		 dialog.setTitle(title);
        }
		List<FileItem> entries = new ArrayList<FileItem>();
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		// Any exception while reading entries is swallowed, keeping whatever entries were
		// collected before it.
		try{
			for(File file: allItems)
			{ 
				Date lastModDate = new Date(file.lastModified());
				DateFormat dateFormat = DateFormat.getDateTimeInstance();
				String modifiedDate = dateFormat.format(lastModDate);
				if(file.isDirectory()){
					
					// An unreadable subdirectory yields null here and is shown with 0 items.
					File[] children = file.listFiles(); 
					int childCount = 0;
					if(children != null){ 
						childCount = children.length; 
					}
					else childCount = 0; 
					String itemCountText = String.valueOf(childCount);
					// Picks singular or plural: 1 gives "1 item", 3 gives "3 items".
					if(childCount == 1) itemCountText = itemCountText + " item";
					else itemCountText = itemCountText + " items";

					entries.add(new FileItem(file.getName(),itemCountText,modifiedDate,file.getAbsolutePath(),"directory_icon"));
				}
			}
		}catch(Exception e)
		{    
			
		}
		// Uses FileItem.compareTo, so order ignores letter case.
		Collections.sort(entries);
		Collections.sort(files);
		entries.addAll(files);
		
		// The file system root has no parent to go up to
		if(!dir.getName().equalsIgnoreCase("sdcard") && dir.getParent() != null)
			entries.add(0,new FileItem("..","Parent Directory","",dir.getParent(),"directory_up"));
		
		// A new adapter is built on each load, using MainActivity.instance as the context.
		adapter = new FileAdapter(MainActivity.instance, R.layout.file_explorer_item, entries);
		this.setAdapter(adapter);
	}
}
