/*
 * Shows the picture keys of one mail as grid cells, each with a one-based number read from its key
 * and an image fetched by NetImageLoader as type picture for the given user and mail. Cells reuse
 * views through a ViewHolder. An image that arrives later is placed by finding the grid view whose
 * tag equals the key. An image available at bind time is also copied to storage on a background
 * thread.
 */
package com.ixlelio.mailboxuser.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlelio.mailboxuser.activity.R;
import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.util.AsyncImageLoader;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;
import com.ixlelio.mailboxuser.activity.util.NetImageLoader;
import com.ixlelio.mailboxuser.activity.webImage.WebImageView;

import java.util.List;

public class ScanPhotoesItemAdapter extends ArrayAdapter<String> {

    private Context context;
    private List<String> scanPhotoesItemsList;
    private int resource;

    /**
     * Searched by tag in the load callback to find the cell that still shows a given key.
     */
    GridView mailboxList;

    private AsyncImageLoader asyncImageLoader;

    MailInfo mailBoxInfo;

    String mailBoxUserId;

    final class ViewHolder {
        WebImageView scanImage;
        TextView imageIndex;
    }

    public void setScanPhotoesItemsList(List<String> scanPhotoesItemsList) {
        this.scanPhotoesItemsList = scanPhotoesItemsList;
    }

    public ScanPhotoesItemAdapter(Context context, int resource, List<String> scanPhotoesItemsList, GridView mailboxList, String mailBoxUserId, MailInfo mailBoxInfo) {
        super(context, resource, scanPhotoesItemsList);
        this.mailboxList = mailboxList;
        this.mailBoxInfo = mailBoxInfo;
        this.mailBoxUserId = mailBoxUserId;
        this.resource = resource;
        this.context = context;
        this.scanPhotoesItemsList = scanPhotoesItemsList;
        this.asyncImageLoader = new AsyncImageLoader();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return scanPhotoesItemsList != null ? scanPhotoesItemsList.size() : 0;
    }

    @Override
    public String getItem(int position) {
        return scanPhotoesItemsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Drawable drawable = context.getResources().getDrawable(R.drawable.empty_photo);
        ViewHolder holder = null;
        // A new cell caches its two children in a ViewHolder. A recycled cell is reset to the
        // placeholder, so the old picture does not show while the new one loads.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(resource, null);
            holder.imageIndex = (TextView) convertView.findViewById(R.id.image_index);
            holder.scanImage = (WebImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.scanImage.setImageDrawable(drawable);
        }

        // Takes the single character at index 17 of the key and adds one, so a '0' there shows as
        // 1 and a '9' as 10. The key must be at least 18 characters long with a digit at that
        // index, or this line throws.
        int imageIndex = Integer.parseInt(getItem(position).substring(17, 18)) + 1;
        holder.imageIndex.setText(imageIndex + "");
        final String imageKey = getItem(position);
        // Tagging the view with the key lets the callback skip a cell that has since been rebound
        // to another key.
        holder.scanImage.setTag(imageKey);
        final Bitmap headBitmap = NetImageLoader.getInstance().loadImage(context, mailBoxInfo, imageKey, mailBoxUserId, "picture",
                new NetImageLoader.NetImageCallBack() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String key) {
                        ImageView imageView = (ImageView) mailboxList.findViewWithTag(key);
                        if (bitmap != null && imageView != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
        if (headBitmap != null) {
            holder.scanImage.setImageBitmap(headBitmap);
            // Only a bitmap returned directly is copied, once on each bind; a bitmap delivered
            // later through the callback is not copied by this code. The copy runs off the UI
            // thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    MailBoxUserUtil.copyImageToSdcard(imageKey, headBitmap);
                }
            }).start();
        } else {
            holder.scanImage.setImageDrawable(drawable);
        }
        return convertView;
    }
}
