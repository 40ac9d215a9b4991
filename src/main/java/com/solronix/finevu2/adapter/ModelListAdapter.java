/*
 * Supplies a ListView with a fixed list of model names, drawing a selected radio image on the row
 * at mSelectedIdx and an unselected one on all others. The selection is set by index or by
 * case-insensitive name and read back with getSelectedModelName; neither setter notifies the list.
 */
package com.solronix.finevu2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solronix.finevu2.R;

public class ModelListAdapter extends BaseAdapter {
	
	/**
	 * Array order defines the indexes used by setSelectedIdx, getItem and getSelectedModelName.
	 */
	private String[] marModel = 
			{ 	"X3000NEW", 
				"LX7000 POWER", 
				"LX5000 POWER", 
				"X900 / X900 POWER", 
				"LXQ1000", 
				"LX5000", 
				"LX3000Pro", 
				"X700", 
				"GX3000PLATINUM", 
				"X3000UP", 
				"X2020", 
				"LX3000", 
				"GX3000",
				"X500NEW",
				"X3000",
				"LX2000 Premium",
				"GX2000new", 
				"GX200", 
				"X2000", 
				"GX2000"};
	private LayoutInflater mInflater = null;
	/**
	 * -1 means nothing selected; getSelectedModelName would then throw
	 * ArrayIndexOutOfBoundsException, so call it only after a selection.
	 */
	private int mSelectedIdx = -1;


	public ModelListAdapter() {

	}	

	@Override
	public int getCount() {
		return marModel.length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return marModel[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;	
		
		// New rows get a holder stored in the view's tag; recycled rows reuse it instead of
		// looking up their child views again.
		if (convertView == null) {

			holder = new ViewHolder();
			
			mInflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_model, null);
			
			holder.mivCheckbox = (ImageView) convertView.findViewById(R.id.iv_check);
			holder.mtvModelName = (TextView) convertView.findViewById(R.id.tv_model_name);
			
			convertView.setTag(holder);

		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.mtvModelName.setText(marModel[position]);
		
		// Both states are set on every bind so a recycled row does not keep another row's
		// selection.
		if ( mSelectedIdx ==  position )
			holder.mivCheckbox.setBackgroundResource(R.drawable.btn_radio_s);
		else
			holder.mivCheckbox.setBackgroundResource(R.drawable.btn_radio_n);
		
		return convertView;
	}

	public void setSelectedIdx(int aVal) {
		mSelectedIdx = aVal;
	}
	/**
	 * Compares every entry without stopping, so the last match wins; a null or unknown name leaves
	 * the previous index as it was. For example "x2000" selects index 18.
	 */
	public void setModelIdx(String aModelName) {
		for ( int i=0; i< marModel.length; i++ ) {
			if ( marModel[i].equalsIgnoreCase(aModelName) == true ) {
				mSelectedIdx = i;
			}
		}
	}
	

    public String getSelectedModelName() {
        return marModel[mSelectedIdx];
    }
    
    private class ViewHolder {
		public ImageView mivCheckbox;
		public TextView mtvModelName;
	}
    
}
