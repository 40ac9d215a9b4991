package com.solronix.finevu2.ai.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.solronix.finevu2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MyMediaStoreAdapter extends RecyclerView.Adapter<MyMediaStoreAdapter.ViewHolder> {

    private final Activity mActivity;
    private OnClickThumbListener mOnClickThumbListener;
    private Cursor mMediaStoreCursor;

    // 리스너 인터페이스
    public interface OnClickThumbListener {
        public void OnClickVideo(Uri uri);
    }

    public MyMediaStoreAdapter(Activity activity) {
        this.mActivity = activity;
        this.mOnClickThumbListener = (OnClickThumbListener) activity;
    }

    @Override
    public MyMediaStoreAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_media_image_view, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyMediaStoreAdapter.ViewHolder holder, int position) {

        // Thumbnails are centre-cropped, given 30px corners and loaded at 1280x720; a failed load
        // shows the no_media drawable.
        RequestOptions requestOptions = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(30))
                                            .override(1280, 720)
                                            .error(R.drawable.no_media);

        // Loads straight from the file path in the DATA column rather than through a content URI.
        Glide.with(mActivity).load(getUriFromMediaStore(position)).apply(requestOptions).into(holder.getImageView());
        holder.getTimeView().setText(getTimeFromMediaStore(position));
    }

    @Override
    public int getItemCount() {
        return (mMediaStoreCursor == null) ? 0 : mMediaStoreCursor.getCount();
    }

    /**
     * Returns null when the same cursor is passed, so changeCursor never closes the cursor still
     * in use; otherwise it notifies and returns the previous cursor for closing.
     */
    private Cursor swapCursor(Cursor cursor) {
        if (mMediaStoreCursor == cursor) {
            return null;
        }

        Cursor oldCursor = mMediaStoreCursor;
        this.mMediaStoreCursor = cursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * The adapter takes ownership of the passed cursor; the one it replaces is closed here.
     */
    public void changeCursor(Cursor cursor) {

        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    private String getTimeFromMediaStore(int position) {
        String strTime = "00:00";
        // Because this lookup is outside the try, a missing duration column throws, while a null
        // or non-numeric value falls back to 00:00.
        int nDuration = mMediaStoreCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);

        try {
            mMediaStoreCursor.moveToPosition(position);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.KOREA);
            // UTC keeps the zone offset out, so 95000 ms shows as 01:35; mm is minutes within the
            // hour, so an hour or more wraps.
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
        int nColumnID = mMediaStoreCursor.getColumnIndex(MediaStore.MediaColumns.DATA);

        mMediaStoreCursor.moveToPosition(position);
        String strUri = mMediaStoreCursor.getString(nColumnID);
        return Uri.parse("file://" + strUri);
    }

    private void getOnClickUri(int position) {
        int nColumnID = mMediaStoreCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        mMediaStoreCursor.moveToPosition(position);

        String strModel = mMediaStoreCursor.getString(nColumnID);
        // The authority is the package name plus ".fileprovider". FileProvider.getUriForFile
        // throws IllegalArgumentException when the file lies outside the provider's configured
        // paths.
        String authority = mActivity.getPackageName()+".fileprovider";


        Uri uriForFile = FileProvider.getUriForFile(mActivity, authority, new File(strModel));
        mOnClickThumbListener.OnClickVideo(uriForFile);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView mImageView;
        private final TextView mtvTime;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.mediastoreImageView);
            mImageView.setOnClickListener(this);
            mtvTime = (TextView)itemView.findViewById(R.id.tvTime);
        }

        public ImageView getImageView() {
            return mImageView;
        }

        public TextView getTimeView() {
            return mtvTime;
        }

        @Override
        public void onClick(View v) {
            // A tap on a row whose position is NO_POSITION, such as one being removed, is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                MyMediaStoreAdapter.this.getOnClickUri(position);
            }
        }
    }
}
