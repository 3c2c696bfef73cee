/*
 * Binds a list of FileItem entries to rows inflated from a caller-supplied layout. Each row gets
 * the item's name, info and date text, plus a folder icon. Lookups by position read the list given
 * to the constructor.
 */
package com.alreno.filtercamera.SimpleBrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreno.filtercamera.R;

import java.util.List;

public class FileAdapter extends ArrayAdapter<FileItem>{

	private Context context;
	private int layoutId;
	/**
	 * Same list reference handed to the ArrayAdapter superclass; getItem and getView index into it
	 * directly.
	 */
	private List<FileItem>items;
	
	public FileAdapter(Context context, int layoutId,
			List<FileItem> objects) {
		
		super(context, layoutId, objects);
		this.context = context;
		this.layoutId = layoutId;
		items = objects;
	
	}
	public FileItem getItemAt(int position){
		
		return items.get(position);
		
	}

	@Override
	public FileItem getItem(int i)
	 {return items.get(i);}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		// Reuses a recycled row when the ListView supplies one and inflates a new row only when
		// none is given.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(layoutId, null);
		}
		
		final FileItem item = items.get(position);
		if (item != null) {
				TextView nameView = (TextView) v.findViewById(R.id.TextView01);
				TextView infoView = (TextView) v.findViewById(R.id.TextView02);
				TextView dateView = (TextView) v.findViewById(R.id.TextViewDate);

				/* Take the ImageView from layout and set the folder icon */
				ImageView iconView = (ImageView) v.findViewById(R.id.fd_Icon1);
				// Every row gets the folder icon whatever the item's icon tag says.
				Drawable image = context.getResources().getDrawable(R.drawable.ic_folder);
				iconView.setImageDrawable(image);
				
				// Each TextView is null-checked, so a layout lacking one of these ids still binds
				// the others.
				if(nameView!=null)
					nameView.setText(item.getName());
				if(infoView!=null)
					infoView.setText(item.getInfo());
				if(dateView!=null)
					dateView.setText(item.getDate());
			}

		return v;
	}

}
