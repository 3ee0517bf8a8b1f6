/*
 * Adapter for the folder grid: each cell shows a folder's name and a square thumbnail of the video
 * stored as its path. Building it marks the screen as showing folders (isBucketload = 1) and gives
 * the back button the cancel icon. Tapping a cell queries every video in that folder and swaps the
 * grid's adapter for a Mul_AdapterVideoItem. That adapter later calls this one's initBucketVideos
 * to reload the folder after a delete. The context is cast to Mul_ActivityVideoGallery throughout.
 */
package com.fenrevel.splitvideo.multyvideooutput;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenrevel.splitvideo.R;

import java.util.ArrayList;

public class Mul_AdapterBucket extends ArrayAdapter<Mul_CustomList_Bucket> {
    LayoutInflater viewInflater;
    private ArrayList<Mul_CustomList_Bucket> mBucketEntryList;
    private Context mContext;
    /**
     * Screen width in pixels, set only when a row is inflated and reused for rows recycled later.
     */
    private int mWidth;
    /**
     * The context must be a Mul_ActivityVideoGallery, because the back-button line casts it
     * without a check; the grid gets two columns only when there is at least one folder.
     */
    public Mul_AdapterBucket(final Context context, final int bucketLayoutResId,
                             final ArrayList<Mul_CustomList_Bucket> bucketEntries) {
        super(context, bucketLayoutResId, bucketEntries);
        Mul_ActivityVideoGallery.isBucketload = 1;
        this.mBucketEntryList = bucketEntries;
        this.mContext = context;
        viewInflater = LayoutInflater.from(context);
        if (mBucketEntryList.size() >= 1) {
            if (mContext instanceof Mul_ActivityVideoGallery) {
                ((Mul_ActivityVideoGallery) mContext).imagegrid.setNumColumns(2);
            }
        }
        ((Mul_ActivityVideoGallery) mContext).btnBack
                .setBackgroundResource(R.drawable.cancel);
    }

    /**
     * Ids are plain positions, so they match an entry only while the list is unchanged.
     */
    public long getItemId(final int position) {
        return position;
    }

    public int getCount() {
        return mBucketEntryList.size();
    }

    @Override
    public Mul_CustomList_Bucket getItem(final int position) {
        return mBucketEntryList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        // A recycled view is reused only if it is a LinearLayout carrying a ViewHolder tag;
        // anything else leads to a fresh inflation.
        if (convertView != null && convertView instanceof LinearLayout) {
            if (convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                convertView = viewInflater.inflate(R.layout.video_gallery_bucket_item_adapter, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewFromMediaChooserBucketRowView);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
                convertView.setTag(holder);
            }

        } else {
            mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            convertView = viewInflater.inflate(R.layout.video_gallery_bucket_item_adapter, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewFromMediaChooserBucketRowView);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
            convertView.setTag(holder);
        }
        final LinearLayout linearLayoutForImageViewFromMediaChooserBucketRowView;
        // The click target is the image's parent layout, not the whole row.
        linearLayoutForImageViewFromMediaChooserBucketRowView = (LinearLayout) holder.imageView.getParent();
        try {
            LinearLayout.LayoutParams layParamsForImageViewFromMediaChooserBucketRowView =
                    (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
            // Makes the thumbnail a square of half the screen width to fit two columns: 1080 px
            // wide gives 540 x 540.
            layParamsForImageViewFromMediaChooserBucketRowView.width = mWidth / 2;
            layParamsForImageViewFromMediaChooserBucketRowView.height = mWidth / 2;

            holder.imageView.setLayoutParams(layParamsForImageViewFromMediaChooserBucketRowView);
            // Glide loads a frame from the stored video path, showing the placeholder while
            // loading and on error; any exception in sizing or loading is ignored, so the name and
            // click handler below are still set.
            Glide.with(mContext)
                    .load(mBucketEntryList.get(position).bucketUrl.toString())
                    .placeholder(R.drawable.backgroundvideo)
                    .error(R.drawable.backgroundvideo)
                    .into(holder.imageView);
        } catch (Exception ignore) {
        }

        linearLayoutForImageViewFromMediaChooserBucketRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView nameTextView = (TextView) v.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
                final String name = nameTextView.getText().toString();
                // The folder name comes from the tapped view's text and the id from this row's
                // list entry; the top label is then set to the same name.
                initBucketVideos(mContext, name, mBucketEntryList.get(position).bucketId);
                if (mContext instanceof Mul_ActivityVideoGallery) {
                    ((Mul_ActivityVideoGallery) mContext).currentPath.setText(nameTextView.getText().toString());
                }
            }
        });

        holder.nameTextView.setText(mBucketEntryList.get(position).bucketName);
        return convertView;
    }

    /**
     * Lists every video in the bucket, newest first, with no folder-marker filter, and keeps the
     * cursor on the activity, closed once read. Errors are printed and the grid stays as it was.
     */
    public void initBucketVideos(final Context context, final String bucketname, final int id) {
        try {
            // The id is an int, so it goes straight into the selection; unlike initVideo, no path
            // filter applies here.
            final String selection = MediaStore.Video.Media.BUCKET_ID + " = " + id;
            final String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
            if (context instanceof Mul_ActivityVideoGallery) {
                ((Mul_ActivityVideoGallery) context).videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection, selection, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
                setAdapter(((Mul_ActivityVideoGallery) context).videoCursor, context, bucketname,id);
                ((Mul_ActivityVideoGallery) context).videoCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setAdapter(Cursor c, Context context, String bucketname, int id) {
        // An empty result leaves the grid, its adapter and the flag unchanged.
        if (c.getCount() > 0) {
            ArrayList<Mul_CustomList_VideoItem> data = new ArrayList<Mul_CustomList_VideoItem>();
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                int dataColumnIndex = c.getColumnIndex(MediaStore.Video.Media.DATA);
                // Each item keeps the folder id and name so the video adapter can reload this
                // folder after a delete.
                Mul_CustomList_VideoItem object = new Mul_CustomList_VideoItem(c.getString(dataColumnIndex).toString(), false, false, id,bucketname);
                data.add(object);
            }
            // The new adapter's constructor sets isBucketload to 2 and the back-button icon; this
            // adapter is passed along for those reloads.
            if (context instanceof Mul_ActivityVideoGallery) {
                ((Mul_ActivityVideoGallery) context).mGridAdapterVideo = new Mul_AdapterVideoItem(((Mul_ActivityVideoGallery) context), 0, data, Mul_AdapterBucket.this);
                ((Mul_ActivityVideoGallery) context).imagegrid.setAdapter(((Mul_ActivityVideoGallery) context).mGridAdapterVideo);
            }
        }
    }

    /**
     * Same density rounding as the activity's convertToDp, but based on this adapter's context.
     */
    public int convertToDp(int pix) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (pix * scale + 0.5f);
    }

    /**
     * Caches a row's views in its tag so recycled rows skip the lookups.
     */
    class ViewHolder {
        ImageView imageView;
        TextView nameTextView;
    }

}
