/*
 * Backs a RecyclerView with a MediaStore video cursor. Each row shows a Glide thumbnail loaded
 * from a content URI built from the row's _ID, the duration as mm:ss, and a highlight when it is
 * the selected row. changeCursor replaces the data and closes the old cursor. Tapping a thumbnail
 * records the selected index and passes the row's content URI to the activity, which serves as the
 * OnClickThumbListener.
 */
package com.solronix.finevu2.ai.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.solronix.finevu2.R;
import com.solronix.finevu2.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MediaStoreAdapter extends RecyclerView.Adapter<MediaStoreAdapter.ViewHolder> {
    private static final String TAG = "MediaStoreAdapter";

    private final Activity mActivity;
    private OnClickThumbListener mOnClickThumbListener;
    private Cursor mMediaStoreCursor;
    /**
     * Index of the row drawn with the highlight colour; it starts at 0, so the first row is
     * highlighted until a tap changes it.
     */
    private int mnSelectedIdx;

    // 리스너 인터페이스
    public interface OnClickThumbListener {
        public void OnClickVideo(Uri uri);
    }

    public MediaStoreAdapter(Activity activity) {
        this.mActivity = activity;
        // The activity must implement OnClickThumbListener; otherwise this cast throws
        // ClassCastException at construction.
        this.mOnClickThumbListener = (OnClickThumbListener) activity;
    }

    @Override
    public MediaStoreAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_image_view, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MediaStoreAdapter.ViewHolder holder, int position) {
        // Thumbnails are centre-cropped, given 1px rounded corners and sized to 128x128; a failed
        // load shows the no_media drawable.
        RequestOptions requestOptions = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(1))
                                            .override(128, 128)
                                            .error(R.drawable.no_media);

        // Glide's into() cancels any earlier request on this recycled ImageView, so a reused row
        // never ends up with another row's image.
        Glide.with(mActivity).load(getUriFromMediaStore(position)).apply(requestOptions).into(holder.getImageView());

        holder.getTimeView().setText(getTimeFromMediaStore(position));

        // Both branches set a colour on every bind, so a recycled view does not keep another row's
        // highlight.
        if(position == mnSelectedIdx) {
            holder.getBgView().setBackgroundColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.fine));
        }
        else {
            holder.getBgView().setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return (mMediaStoreCursor == null) ? 0 : mMediaStoreCursor.getCount();
    }

    private Cursor swapCursor(Cursor cursor) {
        if (mMediaStoreCursor == cursor) {
            return null;
        }
        Cursor oldCursor = mMediaStoreCursor;
        this.mMediaStoreCursor = cursor;
        // A null cursor makes the count 0; the change is notified either way.
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * The adapter takes ownership of the cursor and closes the one it replaces. Passing the
     * current cursor again makes swapCursor return null, so nothing is closed.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    private String getTimeFromMediaStore(int position) {
        String strTime = "00:00";
        // The column lookup sits outside the try, so a cursor without a duration column throws
        // instead of falling back to 00:00.
        int nDuration = mMediaStoreCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);

        Logger.d(TAG,"[getTimeFromMediaStore] Duration : " + nDuration);
        try {
            mMediaStoreCursor.moveToPosition(position);
            // The millisecond duration is formatted as a time since the epoch in UTC, so no zone
            // offset is added: 95000 gives 01:35. Only minutes within the hour show, so 3725000
            // gives 02:05. A null or non-numeric value makes parseLong throw, and the default is
            // returned.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.KOREA);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            strTime = simpleDateFormat.format(new Date(Long.parseLong(mMediaStoreCursor.getString(nDuration))));
        }
        catch (Exception e) {
            e.printStackTrace();;
        }
        return strTime;
    }

    private Bitmap getBitmapFromMediaStore(int position) {
        int nColumnID = mMediaStoreCursor.getColumnIndex(MediaStore.MediaColumns._ID);
        int nColumnMediaType = mMediaStoreCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);

        mMediaStoreCursor.moveToPosition(position);
        int nMediaType = mMediaStoreCursor.getInt(nColumnMediaType);

        switch (nMediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return MediaStore.Images.Thumbnails.getThumbnail(
                        mActivity.getContentResolver(),
                        mMediaStoreCursor.getLong(nColumnID),
                        MediaStore.Images.Thumbnails.MICRO_KIND,
                        null);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return MediaStore.Video.Thumbnails.getThumbnail(
                        mActivity.getContentResolver(),
                        mMediaStoreCursor.getLong(nColumnID),
                        MediaStore.Images.Thumbnails.MICRO_KIND,
                        null);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_NONE:
            default:
                return null;
        }
    }

    // 안드로이드 미디어 스토어로 부터 데이터 처리
    private Uri getUriFromMediaStore(int position) {
        int nColumnID = mMediaStoreCursor.getColumnIndex(MediaStore.MediaColumns._ID);
        mMediaStoreCursor.moveToPosition(position);

        long id = mMediaStoreCursor.getLong(nColumnID);//Will return ID

        Uri availableUri;
        // Example: _ID 42 gives the external video content URI with "/42" appended.
        availableUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
        return availableUri;
    }

    /**
     * Builds the same content URI as getUriFromMediaStore but hands it to the listener instead of
     * returning it.
     */
    private void getOnClickUri(int position) {
        int nColumnID = mMediaStoreCursor.getColumnIndex(MediaStore.MediaColumns._ID);
        mMediaStoreCursor.moveToPosition(position);

        long id = mMediaStoreCursor.getLong(nColumnID);//Will return ID

        Uri availableUri;
        availableUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
        mOnClickThumbListener.OnClickVideo(availableUri);
    }

    /**
     * Precondition: a cursor is set and has at least one row, since getLong on an empty cursor
     * fails. The cursor is left on row 0.
     */
    public Uri getFirstUri() {
        int nColumnID = mMediaStoreCursor.getColumnIndex(MediaStore.MediaColumns._ID);
        mMediaStoreCursor.moveToPosition(0);
        long id = mMediaStoreCursor.getLong(nColumnID);//Will return ID
        Uri availableUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
        return availableUri;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView mImageView;
        private final FrameLayout mflBg;
        private final TextView mtvTime;

        public ViewHolder(View itemView) {
            super(itemView);
            mflBg = (FrameLayout)itemView.findViewById(R.id.fl_bg);
            mImageView = (ImageView) itemView.findViewById(R.id.mediastoreImageView);
            mImageView.setOnClickListener(this);
            mtvTime = (TextView)itemView.findViewById(R.id.tvTime);
        }

        public FrameLayout getBgView() {
            return mflBg;
        }

        public ImageView getImageView() {
            return mImageView;
        }

        public TextView getTimeView() {
            return mtvTime;
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder's row cannot be resolved right now, for example after
            // removal during a pending layout, so the tap is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // Only the index is stored here; the highlight follows it as rows are next bound.
                mnSelectedIdx = position;
                MediaStoreAdapter.this.getOnClickUri(position);
            }
        }
    }
}
