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

/**
 * Lists subdirectories, starting at AppSettings.cornerFolder. Picking a folder or the ".." entry
 * reloads the list. Plain files never appear.
 */
public class FileChooser extends ListView {

	/**
	 * When set, its title is updated to the current path on every load.
	 */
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
				FileItem o = (FileItem)adapter.getItemAt(position);
				// The icon string serves as the entry type. Clicks on other entries do nothing.
				if (o.getIcon().equalsIgnoreCase("directory_icon") || o.getIcon().equalsIgnoreCase("directory_up")) {
					currentDirectory = new File(o.getPath());
					loadDirectory(currentDirectory);
				}
			}
		});
	}
	
	private void loadDirectory(File dir) {
		
		// listFiles returns null for an unreadable path. The loop then ends in the catch, leaving
		// at most the parent entry.
		File[] allItems = dir.listFiles();

        if (dialog != null) {
       		 final String title = MainActivity.instance.getResources().getString(R.string.current_directory) + dir.getAbsolutePath() + "/";
       		 dialog.setTitle(title);
        }
		List<FileItem> dir0 = new ArrayList<FileItem>();
		ArrayList<FileItem> fls = new ArrayList<FileItem>();
		try{
			for(File ff: allItems)
			{ 
				Date lastModDate = new Date(ff.lastModified());
				DateFormat formater = DateFormat.getDateTimeInstance();
				String date_modify = formater.format(lastModDate);
				if(ff.isDirectory()){
					
					File[] fbuf = ff.listFiles(); 
					int buf = 0;
					if(fbuf != null){ 
						buf = fbuf.length; 
					}
					else buf = 0; 
					String num_item = String.valueOf(buf);
					if(buf == 1) num_item = num_item + " item";
					else num_item = num_item + " items";

					dir0.add(new FileItem(ff.getName(),num_item,date_modify,ff.getAbsolutePath(),"directory_icon"));
				}
			}
		}catch(Exception e)
		{    
			
		}
		// Sorted by name, ignoring case, through FileItem.compareTo.
		Collections.sort(dir0);
		Collections.sort(fls);
		dir0.addAll(fls);
		
		// The file system root has no parent to go up to
		if(!dir.getName().equalsIgnoreCase("sdcard") && dir.getParent() != null)
			dir0.add(0,new FileItem("..","Parent Directory","",dir.getParent(),"directory_up"));
		
		// A new adapter is built for each directory shown.
		adapter = new FileAdapter(MainActivity.instance, R.layout.file_explorer_item, dir0);
		this.setAdapter(adapter);
	}
}
