/*
 * Backs a RecyclerView list of event alarm rows, each showing a thumbnail, a time label, an impact
 * level and a "new" marker. Callers fill the list with addItem, and the RecyclerView then sizes it
 * through getItemCount and draws each row in onBindViewHolder from the ListViewItem at that
 * position. Thumbnails that arrive later are attached with setThumbnail, which marks the item
 * downloaded and redraws every row. Row taps go to the ItemClick registered with setItemClick,
 * together with the bound position. addItem and removeAll change the list without notifying, so
 * rows refresh only on a later notify call such as the one in setThumbnail.
 */
package com.solronix.finevu2.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finevu2.R;
import com.solronix.finevu2.util.Logger;

import java.util.ArrayList;

public class EventAlarmListAdapterAi2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = EventAlarmListAdapterAi2.class.getSimpleName();

    /**
     * Owned by the adapter; a row's position is its index here, so insertion order is display
     * order.
     */
    private ArrayList<ListViewItem> listViewItemList = new ArrayList<ListViewItem>();
    /**
     * May stay null, in which case row taps are ignored.
     */
    private ItemClick itemClick;

    /**
     * Holds the row's child views, looked up once when the row is created, so binding does not
     * search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView thumbNail;
        ImageView newIcon;
        ImageView ivImpactType;
        TextView tvImpactType, tvTime;

        ViewHolder(View view) {
            super(view);
            this.view = view;

            thumbNail = (ImageView) view.findViewById(R.id.ivThumbNail);
            ivImpactType = (ImageView) view.findViewById(R.id.ivImpactType);
            tvImpactType = (TextView) view.findViewById(R.id.tvImpactType);
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            newIcon = (ImageView) view.findViewById(R.id.ivNew);
        }
    }

    public interface ItemClick {
        public void onClick(View view, int position);
    }

    public void setItemClick(ItemClick itemClick) {
        this.itemClick = itemClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent so its layout params resolve, but with attachToRoot false
        // because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alarm_listview_item_ai2, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        final ViewHolder itemHolder = (ViewHolder) holder;

        // The listener is replaced on every bind and captures pos as bound, so a tap reports the
        // position from this row's last bind.
        itemHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClick != null) {
                    itemClick.onClick(v, pos);
                }
            }
        });

        // Both branches set the image and the background, because a recycled holder would
        // otherwise keep the previous row's picture or placeholder.
        if ( listViewItemList.get(pos).getDownloaded() == true ) {
            itemHolder.thumbNail.setBackgroundResource(0);
            itemHolder.thumbNail.setImageBitmap( listViewItemList.get(pos).getBitmap() );
        }
        else {
            itemHolder.thumbNail.setImageBitmap(null);
            itemHolder.thumbNail.setBackgroundResource(R.drawable.img_photo_s);
        }

        int impactType = listViewItemList.get(pos).getImpactType();

        // ai2
        itemHolder.ivImpactType.setVisibility(View.VISIBLE);
        // Impact types come in bands of ten: 10 to 19 is low, 20 to 29 is mid and 30 to 39 is
        // high, so 25 shows img_ai_2 with the mid label. Any other value, such as 0 or 40, hides
        // the icon and shows the generic label; the icon is made visible first so a recycled row
        // hidden earlier reappears.
        if (impactType >= 10 && impactType < 20) {
            itemHolder.ivImpactType.setBackgroundResource(R.drawable.img_ai_1);
            itemHolder.tvImpactType.setText(R.string.event_impact_low);
        } else if (impactType >= 20 && impactType < 30) {
            itemHolder.ivImpactType.setBackgroundResource(R.drawable.img_ai_2);
            itemHolder.tvImpactType.setText(R.string.event_impact_mid);
        } else if (impactType >= 30 && impactType < 40) {
            itemHolder.ivImpactType.setBackgroundResource(R.drawable.img_ai_3);
            itemHolder.tvImpactType.setText(R.string.event_impact_high);
        } else {
            itemHolder.ivImpactType.setVisibility(View.GONE);
            itemHolder.tvImpactType.setText(R.string.event_impact);
        }

        itemHolder.tvTime.setText( listViewItemList.get(pos).getTime() );

        // INVISIBLE keeps the icon's space so the layout does not shift; addItem always starts
        // items as not new, so this shows only after setNewIcon(true) is called on an item from
        // getItem.
        if ( listViewItemList.get(pos).getIsNew() ) {
            itemHolder.newIcon.setVisibility(View.VISIBLE);
        }
        else {
            itemHolder.newIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ids are just positions, so they change whenever items are added or removed ahead of a row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null bitmap is logged but still stored and marked downloaded, so the row then shows no
     * image and no placeholder. Redraws all rows; a position outside the list makes ArrayList.get
     * throw.
     */
    public void setThumbnail(int position, Bitmap bitmap) {
        if ( bitmap == null ) {
            Logger.e(TAG, "[setThumbnail] bitmap is null");
        }
        listViewItemList.get(position).setBitmap(bitmap);
        listViewItemList.get(position).setDownloaded(true);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return listViewItemList.size();
    }

    public ListViewItem getItem(int position) {
        return listViewItemList.get(position);
    }

    /**
     * Appends at the end, so the new item's position equals the size before the call; it counts as
     * downloaded only when a bitmap is given, otherwise the row shows the placeholder until
     * setThumbnail.
     */
    public void addItem(String aUrl, double aLon, double aLat, String aTime, long aTm, Bitmap aBitmap,
                        int aImpactType, int aImpactTrust) {
        ListViewItem item = new ListViewItem();

        item.setUrl(aUrl);
        item.setLon(aLon);
        item.setLat(aLat);
        item.setTime(aTime);
        item.setTm(aTm);
        item.setImpactType(aImpactType);
        item.setImpactTrust(aImpactTrust);
        item.setNewIcon(false);
        if ( aBitmap != null ) {
            item.setBitmap(aBitmap);
            item.setDownloaded(true);
        }
        else {
            item.setDownloaded(false);
        }

        listViewItemList.add(item);
    }

    /**
     * Empties the list without notifying, so the RecyclerView keeps its old rows until the next
     * notify.
     */
    public void removeAll() {
        if ( listViewItemList != null ) {
            listViewItemList.clear();
        }
    }    

    /**
     * Inner class, so each item belongs to an adapter instance; rows display only time, bitmap,
     * impact type and the new flag, while url, position, numeric time and trust are kept for
     * callers through getItem.
     */
    public class ListViewItem {
        private boolean mbIsNew;
        private boolean mbDownloaded;

        private double mdLon;
        private double mdLat;
        private String mUrl;
        private String mTime;
        private long mlTime;
        private Bitmap mBitmap;

        private int mImpactType;
        private int mImpactTrust;

        public void setUrl(String url) {
            mUrl = url;
        }
        public String getUrl() {
            return mUrl;
        }

        public void setNewIcon(boolean bNew) {
            mbIsNew = bNew;
        }
        public boolean getIsNew() {
            return mbIsNew;
        }

        public double getLon() {
            return mdLon;
        }
        public void setLon(double dVal) {
            mdLon = dVal;
        }

        public double getLat() {
            return mdLat;
        }
        public void setLat(double dVal) {
            mdLat = dVal;
        }

        public String getTime() {
            return mTime;
        }
        public void setTime(String aTime) {
            mTime = aTime;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
        public void setBitmap(Bitmap aBitmap) {
            mBitmap = aBitmap;
        }

        public void setDownloaded(boolean val) {
            mbDownloaded = val;
        }
        public boolean getDownloaded() {
            return mbDownloaded;
        }

        public void setTm(long m) {
            mlTime = m;
        }
        public long getTm() {
            return mlTime;
        }

        public void setImpactType(int type) {
            mImpactType = type;
        }
        public int getImpactType() {
            return mImpactType;
        }

        public void setImpactTrust(int trust) {
            mImpactTrust = trust;
        }
        public int getImpactTrust() {
            return mImpactTrust;
        }
    }
}
