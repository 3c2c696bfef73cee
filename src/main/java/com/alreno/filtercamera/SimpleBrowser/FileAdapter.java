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

/**
 * Serves rows from the list passed in. It keeps that same list for lookups.
 */
public class FileAdapter extends ArrayAdapter<FileItem>{

	private Context c;
	private int id;
	private List<FileItem>items;
	
	public FileAdapter(Context context, int textViewResourceId,
			List<FileItem> objects) {
		
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
	
	}
	/**
	 * Same as getItem. An out-of-range position throws IndexOutOfBoundsException.
	 */
	public FileItem getItemAt(int position){
		
		return items.get(position);
		
	}

	@Override
	public FileItem getItem(int i)
	 {return items.get(i);}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		// Reuses a recycled row and inflates only when none is given.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		
		final FileItem o = items.get(position);
		if (o != null) {
				TextView t1 = (TextView) v.findViewById(R.id.TextView01);
				TextView t2 = (TextView) v.findViewById(R.id.TextView02);
				TextView t3 = (TextView) v.findViewById(R.id.TextViewDate);

				/* Take the ImageView from layout and set the folder icon */
				ImageView imageCity1 = (ImageView) v.findViewById(R.id.fd_Icon1);
				// Every row shows the folder icon, whatever the item's icon tag says.
				Drawable image = c.getResources().getDrawable(R.drawable.ic_folder);
				imageCity1.setImageDrawable(image);
				
				// The null checks let row layouts leave out some of the text views.
				if(t1!=null)
					t1.setText(o.getName());
				if(t2!=null)
					t2.setText(o.getInfo());
				if(t3!=null)
					t3.setText(o.getDate());
			}

		return v;
	}

}
