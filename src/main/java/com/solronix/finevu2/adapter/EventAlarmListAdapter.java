/*
 * A RecyclerView adapter for event alarm entries, each showing a thumbnail, a time text and a
 * "new" badge. addItem appends an item: with a non-null bitmap it is marked downloaded, and
 * without one it shows a placeholder. setThumbnail later puts a bitmap into one item, marks it
 * downloaded and refreshes every row. A row click goes to the ItemClick listener with the position
 * it was bound at.
 */
package com.solronix.finevu2.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.Logger;

import java.util.ArrayList;

public class EventAlarmListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private static final String TAG = EventAlarmListAdapter.class.getSimpleName();
	private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>();
	/**
	 * Optional; clicks are ignored while it is null.
	 */
	private ItemClick itemClick;

	public void setItemClick(ItemClick itemClick)
	{
		this.itemClick = itemClick;
	}
	
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_listview_item, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int pos)
	{
		ViewHolder myholder = (ViewHolder) holder;
		// Each bind sets a fresh listener that holds the pos given to that bind.
		// notifyDataSetChanged rebinds every row, so listeners are rebuilt after a thumbnail
		// update.
		myholder.view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(itemClick != null)
				{
					itemClick.onClick(v, pos);
				}
			}
		});

		// Both branches reset the image and the background, so a recycled holder never keeps the
		// previous row's picture. Resource 0 removes the placeholder background when a real bitmap
		// is shown.
		if(listViewItemList.get(pos).getDownloaded() == true)
		{
			myholder.thumbNail.setBackgroundResource(0);
			myholder.thumbNail.setImageBitmap(listViewItemList.get(pos).getBitmap());
		}
		else
		{
			myholder.thumbNail.setImageBitmap(null);
			myholder.thumbNail.setBackgroundResource(R.drawable.img_photo_s);
		}

		myholder.titleTextView.setText(listViewItemList.get(pos).getTime());
		if(listViewItemList.get(pos).getIsNew())
		{
			// INVISIBLE keeps the badge's space, so time texts line up whether or not the badge
			// shows.
			myholder.newIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			myholder.newIcon.setVisibility(View.INVISIBLE);
		}
	}

	public void setThumbnail(int idx, Bitmap bitmap)
	{
		// A null bitmap is only logged. It is still stored and marked downloaded, so the row then
		// shows neither an image nor the placeholder.
		if(bitmap == null)
		{
			Logger.e(TAG, "[setThumbnail] bitmap is null");
		}
		listViewItemList.get(idx).setBitmap(bitmap);
		listViewItemList.get(idx).setDownloaded(true);
		// This refreshes every row, not just idx; an idx outside the list has already thrown by
		// this point.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return listViewItemList.size();
	}

    public ListViewItem getItem(int position)
    {
        return listViewItemList.get(position);
    }

	/**
	 * tm keeps a numeric time alongside the display string. The "new" flag always starts false,
	 * and this adapter never sets it true; outside code can set it through getItem.
	 */
	public void addItem(String url, double lon, double lat, String time, long tm, Bitmap bitmap)
	{
		ListViewItem item = new ListViewItem();

		item.setUrl(url);
        item.setLon(lon);
        item.setLat(lat);
		item.setTime(time);
		item.setTm(tm);
		item.setNewIcon(false);

        if(bitmap != null)
		{
			item.setBitmap(bitmap);
			item.setDownloaded(true);
		}
		else
		{
			item.setDownloaded(false);
		}
		
		listViewItemList.add(item);
	}
	
	public void removeAll()
	{
		if(listViewItemList != null)
		{
			// Clears without notifying, so the RecyclerView keeps showing the old rows until the
			// caller refreshes it.
			listViewItemList.clear();
		}
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

    public interface ItemClick
	{
		public void onClick(View v, int pos);
	}

    /**
     * Looks up the row's views once, when the row is inflated, so binding does not search the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
	{
		View view;
		ImageView thumbNail;
		TextView titleTextView;
        ImageView newIcon;

        ViewHolder(View v)
		{
			super(v);

			view = v;
			thumbNail = v.findViewById(R.id.ivThumbNail);
			titleTextView = v.findViewById(R.id.tvTime);
			newIcon = v.findViewById(R.id.ivNew);
		}
	}

    /**
     * The item's fields start as null, zero and false until addItem and the setters fill them.
     */
    public class ListViewItem
    {
        private String mUrl;
		private String mTime;
        private double mdLon;
        private double mdLat;
        private boolean mbDownloaded;
		private boolean mbIsNew;
		private Bitmap mBitmap;
		private long mlTime;
    	
    	public void setUrl(String url)
        {	
        	this.mUrl = url;
        }
        
    	public String getUrl()
        {	
        	return this.mUrl;
        }

		public void setNewIcon(boolean _isNew)
		{
			this.mbIsNew = _isNew;
		}

		public boolean getIsNew()
		{
			return this.mbIsNew;
		}
		
        public double getLon()
        {	
        	return this.mdLon;
        }
        
        public void setLon(double lon)
        {	
        	this.mdLon = lon;
        }
        
        public double getLat()
        {	
        	return this.mdLat;
        }
        
        public void setLat(double lat)
        {	
        	this.mdLat = lat;
        }

        public String getTime()
        {	
        	return this.mTime;
        }
        
        public void setTime(String time)
        {	
        	this.mTime = time;
        }

        public Bitmap getBitmap()
        {
        	return this.mBitmap;
        }
        
        public void setBitmap(Bitmap bitmap)
        {
        	this.mBitmap = bitmap;
        }
        
        public void setDownloaded(boolean val)
        {
        	mbDownloaded = val;
        }
        
        public boolean getDownloaded()
        {
        	return mbDownloaded;
        }

		public void setTm(long tm)
		{
			mlTime = tm;
		}

		public long getTm()
		{
			return mlTime;
		}
    }
}
