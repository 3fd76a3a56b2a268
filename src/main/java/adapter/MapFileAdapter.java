/*
 * Shows a list of Linkable entries as rows with a title and, for Bookmark entries only, a size
 * text. The list held in mapFiles drives getView, getItem and getCount, and setMapFiles swaps that
 * list and asks the view to redraw.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.obretra.bikecomputer.R;

import java.util.List;

import app.route.Bookmark;
import app.route.Linkable;

public class MapFileAdapter extends ArrayAdapter<Linkable> {

	
	public List<Linkable> mapFiles;

	public MapFileAdapter(Context context, int resource, List<Linkable> list) {
		super(context, resource, list);
		mapFiles = list;
	}
	
	
	/**
	 * Replaces the list that getView, getItem and getCount read, then notifies so the visible rows
	 * are rebuilt from it.
	 */
	public void setMapFiles(List<Linkable> mapFiles){
		this.mapFiles = mapFiles;
		notifyDataSetChanged();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Linkable m = mapFiles.get(position);
		
		View row = convertView;
		if(row == null){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row is only inflated when no recycled view is passed in; recycled rows are
			// reused as they are.
			row = inflater.inflate(R.layout.mapfile_selection_item, parent,false);
		}
		
		TextView title = (TextView) row.findViewById(R.id.file_title);
		TextView fileSize = (TextView) row.findViewById(R.id.file_size);


		String fileTitle = m.getTitle();
		// Only Bookmark entries carry a size; other Linkable entries get no size text.
		if (m instanceof Bookmark){
			String size = ((Bookmark) m).getSize();
			fileSize.setText(size);

		}else{
			// Recycled rows may still hold a size from an earlier Bookmark, so the text is cleared
			// here.
			fileSize.setText("");
		}

		title.setText(fileTitle);
		return row;
	}

	public List<Linkable> getMapFiles(){
		return mapFiles;
	}


	/**
	 * Reads mapFiles directly, so positions match the list last set through setMapFiles.
	 */
	@Override
	public Linkable getItem(int position) {
		return mapFiles.get(position);
	}
	
	@Override
	public int getCount() {
		return mapFiles.size();
	}
}
