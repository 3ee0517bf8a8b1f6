/*
 * Adapter for one folder's videos: each cell shows a thumbnail, file name and size, plus play,
 * share and delete buttons. Building it marks the screen as showing videos (isBucketload = 2) and
 * gives the back button the return-to-folders icon. Play and share hand the file to other apps
 * through intents. Delete asks for confirmation, removes the media-store row and the file, and
 * rescans the path. Then, on the UI thread, it either reloads the folder through the bucket
 * adapter or, when that was the folder's last video, rebuilds the folder list on the activity.
 */
package com.fenrevel.splitvideo.multyvideooutput;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenrevel.splitvideo.AppFlags;
import com.fenrevel.splitvideo.R;

import java.io.File;
import java.util.List;

public class Mul_AdapterVideoItem extends ArrayAdapter<Mul_CustomList_VideoItem> {
    /**
     * Path to share, written by the share click just before shareVideo reads it.
     */
    String shareFileName;
    LayoutInflater viewInflater;
    /**
     * Shorter screen side in pixels, fixed at construction; each thumbnail is a square half that
     * size.
     */
    int dimension;
    private Mul_ActivityVideoGallery main;
    private List<Mul_CustomList_VideoItem> mGalleryModelList;
    /**
     * Used after a delete to reload the same folder.
     */
    Mul_AdapterBucket bucketAdapter;

    public Mul_AdapterVideoItem(Mul_ActivityVideoGallery c, int resourceId, List<Mul_CustomList_VideoItem> mGalleryList,Mul_AdapterBucket adapter) {
        super(c, resourceId, mGalleryList);
        Mul_ActivityVideoGallery.isBucketload = 2;
        this.mGalleryModelList = mGalleryList;
        main = c;
        bucketAdapter =adapter;
        dimension = getDimension();
        viewInflater = LayoutInflater.from(main);
        main.imagegrid.setNumColumns(2);
        main.btnBack
                .setBackgroundResource(R.drawable.bucketback);
    }


    public long getItemId(int position) {
        return position;
    }

    public int getCount() {
        return mGalleryModelList.size();
    }

    @Override
    public Mul_CustomList_VideoItem getItem(int position) {
        return mGalleryModelList.get(position);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up and sized only when a row is inflated; recycled rows reuse the
        // tagged holder.
        if (convertView == null) {
            convertView = viewInflater.inflate(R.layout.adapter_gridview_my_creations, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            holder.sizeTextView = (TextView) convertView.findViewById(R.id.videoSize);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.videoName);
            holder.imageView.getLayoutParams().width = dimension / 2;
            holder.imageView.getLayoutParams().height = dimension / 2;

            holder.imgDelete = (Button) convertView.findViewById(R.id.delete_img);
            holder.imgShare = (Button) convertView.findViewById(R.id.share_img);
            holder.imgPlay = (Button) convertView.findViewById(R.id.play_img);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        try {
            // Size and name come from the file on disk; if anything here throws, the size shows 0
            // byte.
            File file = new File(this.mGalleryModelList.get(position).url);
            holder.sizeTextView.setText(new AppFlags().formatBytes(file.length()));
            holder.nameTextView.setText(file.getName());
        } catch (Exception e) {
            holder.sizeTextView.setText("0 byte");
        }
        Glide.with(main)
                .load(this.mGalleryModelList.get(position).url.toString())
                .placeholder(R.drawable.backgroundvideo)
                .error(R.drawable.backgroundvideo)
                .into(holder.imageView);

        // Listeners are attached again on every call so each one captures this call's position.
        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String videoPath = mGalleryModelList.get(position).url;
                // Passing the folder id and name lets the delete flow reload this folder
                // afterwards.
                deleteVideo(videoPath,mGalleryModelList.get(position).bucketId,mGalleryModelList.get(position).bucketName);
            }
        });
        holder.imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String videoPath = mGalleryModelList.get(position).url;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoPath));
                intent.setDataAndType(Uri.fromFile(new File(videoPath)), "video/*");
                main.startActivity(intent);
            }
        });
        holder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFileName = mGalleryModelList.get(position).url;
                shareVideo();
            }
        });
        return convertView;
    }


    // Returns the shorter side of the screen.
    private int getDimension() {
        Display display = main.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width, height;
        width = size.x;
        height = size.y;

        // Portrait 1080 x 1920 returns 1080, and landscape 1920 x 1080 also returns 1080.
        if (width <= height) {
            return width;
        } else return height;
    }

    /**
     * Same density rounding as the activity's convertToDp, using this screen's resources.
     */
    public int convertToDp(int pix) {
        float scale = main.getResources().getDisplayMetrics().density;
        return (int) (pix * scale + 0.5f);
    }

    /**
     * Finds the media-store id of the video whose path matches and appends it to the external
     * video content Uri, so id 42 gives that Uri followed by /42. The path is used as a LIKE
     * pattern and the first matching row is read, so such a row is expected to exist.
     */
    public static String getVideoContentUriFromFilePath(Context context, String filePath) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri videoUri = MediaStore.Video.Media.getContentUri("external");
        String[] projection = {MediaStore.Video.Media._ID};
        String selection = MediaStore.Video.Media.DATA + " LIKE ?";
        String[] selectionArgs = {filePath};
        Cursor cursor = contentResolver.query(videoUri, projection, selection, selectionArgs, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(projection[0]);
        long videoId = cursor.getLong(columnIndex);
        cursor.close();
        if (videoId != -1) {
            return videoUri.toString() + "/" + videoId;
        } else {
            return null;
        }
    }

    public void shareVideo() {
        // Posted to a Handler on the calling thread's looper, so it runs after the click returns;
        // shareFileName is read at that point.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String videoUri = getVideoContentUriFromFilePath(main, shareFileName);
                Intent videoShareIntent = new Intent(Intent.ACTION_SEND);
                videoShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Split Video");
                videoShareIntent.setType("video/mp4");
                // The receiving app gets the content Uri, not the raw file path.
                videoShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(videoUri));
                try {
                    // If no app can take the share, the exception is ignored and nothing happens.
                    main.startActivity(Intent.createChooser(videoShareIntent, "Upload video via:"));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    private void deleteFileFromSDCard(String path) {
        // The media-store row is removed by exact path match before the file itself is deleted.
        main.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{path});
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }


    public void deleteVideo(final String fileToDelete, int bucketId,String bucketname ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle("Delete");
        builder.setMessage("Do you want to delete this video?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFileFromSDCard(fileToDelete);
                // The scan runs on a new thread and its callback comes off the UI thread, so the
                // grid update is posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaScannerConnection.scanFile(main.getApplicationContext(), new String[]{fileToDelete}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        main.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The list still holds the deleted item, so a size
                                                // above 1 means at least one video remains in this
                                                // folder.
                                                if (mGalleryModelList.size() > 1) {
                                                    // Re-querying builds a new video adapter for the
                                                    // same folder.
                                                    bucketAdapter.initBucketVideos(main, bucketname, bucketId);
                                                }else {
                                                    // The last video is gone, so return to the bucket
                                                    // list.
                                                    Mul_ActivityVideoGallery.isBucketload = 1;
                                                    main.initVideo();
                                                    main.currentPath.setText("Gallery");
                                                    main.btnBack
                                                            .setBackgroundResource(R.drawable.cancel);
                                                }
                                            }
                                        });
                                    }

                                });
                    }
                }).start();
            }
        });
        // Cancel only closes the dialog.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Holds a row's views in its tag for reuse.
     */
    class ViewHolder {
        ImageView imageView;
        TextView sizeTextView, nameTextView;
        Button imgDelete, imgPlay, imgShare;
    }
}
