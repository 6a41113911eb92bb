/*
 * Binds a list of MailInfo records to list rows, each showing an envelope image, an action label,
 * clock-adjusted times and an optional expiry warning. getView fills one recycled row through a
 * ViewHolder. The envelope image comes from NetImageLoader, and a bitmap that arrives later
 * reaches its row by looking up the image view whose tag equals the envelope id. The tab name is
 * held in a static field shared by every instance. It decides which time fields a row shows and
 * whether expiry warnings appear, so it must be set before rows are drawn.
 */
package com.ixlelio.mailboxuser.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlelio.mailboxuser.activity.R;
import com.ixlelio.mailboxuser.activity.bean.MailInfo;
import com.ixlelio.mailboxuser.activity.pullrefreshAndSwipe.PullToRefreshSwipeMenuListView;
import com.ixlelio.mailboxuser.activity.util.MailBoxUserUtil;
import com.ixlelio.mailboxuser.activity.util.NetImageLoader;
import com.ixlelio.mailboxuser.activity.webImage.WebImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MailListItemAdapter extends ArrayAdapter<MailInfo> {

    private Context mContext;
    private List<MailInfo> mailInfoList;
    /**
     * Static, so setting it on one adapter changes it for all of them. getItem copies it into each
     * returned MailInfo, and getView calls equals on it, so it must not be null when a row is
     * bound.
     */
    public static String currentTab;
    PullToRefreshSwipeMenuListView listview;

    final class ViewHolder {
        WebImageView envelopeImage;
        ImageView more_image, expired_image, start_image, end_image;
        TextView requestTime_1, actionName, requestTime_2, responseTime, expried_date, expried_text;
        LinearLayout complete_partDate, expried_date_layout;
    }

    public void setCurrentTab(String currentTab) {
        MailListItemAdapter.currentTab = currentTab;
    }

    /**
     * getCount, getItem and getView all read this field rather than the list passed to the
     * superclass, so the new list is the one that gets shown.
     */
    public void setMailInfoList(List<MailInfo> mailInfoList) {
        this.mailInfoList = mailInfoList;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /**
     * Resource id 0 is passed because getView inflates mail_list_item itself and does not use the
     * superclass's view creation.
     */
    public MailListItemAdapter(Context context, List<MailInfo> mailInfoList, PullToRefreshSwipeMenuListView listview) {
        super(context, 0, mailInfoList);
        this.mContext = context;
        this.mailInfoList = mailInfoList;
        this.listview = listview;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view draws no rows instead of failing.
        return mailInfoList != null ? mailInfoList.size() : 0;
    }

    @Override
    public MailInfo getItem(int position) {
        // Stamps the current tab onto the item as a side effect. getView calls this, so every
        // bound row's MailInfo carries the tab that was in force when it was bound.
        MailInfo mailBoxInfo = mailInfoList.get(position);
        mailBoxInfo.setCurrentTab(currentTab);
        return mailBoxInfo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Drawable drawable = mContext.getResources().getDrawable(R.drawable.empty_photo);
        // A new row caches its children in a ViewHolder stored as the row's tag. A recycled row is
        // reset to the placeholder first, so the previous mail's envelope does not linger while
        // the new one loads.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mail_list_item, parent,
                    false);
            holder.envelopeImage = (WebImageView) convertView.findViewById(R.id.imageOne);
            holder.more_image = (ImageView) convertView.findViewById(R.id.more_image);
            holder.expired_image = (ImageView) convertView.findViewById(R.id.expired_image);
            holder.requestTime_1 = (TextView) convertView.findViewById(R.id.type_startDate);
            holder.start_image = (ImageView) convertView.findViewById(R.id.start_image);
            holder.end_image = (ImageView) convertView.findViewById(R.id.end_image);
            holder.actionName = (TextView) convertView.findViewById(R.id.type);
            holder.requestTime_2 = (TextView) convertView.findViewById(R.id.start_date);
            holder.responseTime = (TextView) convertView.findViewById(R.id.end_date);
            holder.complete_partDate = (LinearLayout) convertView.findViewById(R.id.complete_partDate);
            holder.expried_date_layout = (LinearLayout) convertView.findViewById(R.id.expried_layout);
            holder.expried_date = (TextView) convertView.findViewById(R.id.expried_date);
            holder.expried_text = (TextView) convertView.findViewById(R.id.expried_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.envelopeImage.setImageDrawable(drawable);
        }

        final MailInfo info = mailInfoList.get(position);
        String imageKey = info.getEnvelopeId();
        // The image view's tag is the envelope id, and the callback later finds the view by this
        // tag. If the row has since been recycled for another mail, the lookup misses and the
        // bitmap is not put on the wrong row.
        holder.envelopeImage.setTag(imageKey);
        final Bitmap headBitmap = NetImageLoader.getInstance().loadImage(mContext, info, imageKey, info.getUserId(), "envelope",
                new NetImageLoader.NetImageCallBack() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String key) {
                        ImageView imageView = (ImageView) listview.findViewWithTag(key);
                        if (bitmap != null && imageView != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
        // A bitmap returned directly is shown at once; otherwise the placeholder stays until the
        // callback delivers one.
        if (headBitmap != null) {
            holder.envelopeImage.setImageBitmap(headBitmap);
        } else {
            holder.envelopeImage.setImageDrawable(drawable);
        }

        if (getItem(position).getPictureId() != null) {
            holder.more_image.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the icon's space in the layout when the mail has no
            // pictures.
            holder.more_image.setVisibility(View.INVISIBLE);
        }

        try {
            // Each displayed time is parsed, shifted by localMistiming minus mMistiming and
            // formatted again. For example, a difference of 3600000 ms turns 10:00:00 into
            // 11:00:00 in the same format.
            long mistiming = MailBoxUserUtil.mMistiming;
            long local_Mistiming = MailBoxUserUtil.localMistiming;
            int expiredate = MailBoxUserUtil.calculateDays(info);
            SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            // Without an action name the row shows only the response time in the single-line
            // field. On the sent tab it shows the action and the request time. On any other tab it
            // shows the action with both request and response times in the two-part date layout.
            if (info.getActionName() == null) {
                holder.actionName.setVisibility(View.GONE);
                holder.complete_partDate.setVisibility(View.GONE);
                holder.requestTime_1.setVisibility(View.VISIBLE);
                holder.requestTime_1.setText(df.format(new Date(df.parse(info.getResponseTime()).getTime() + (local_Mistiming - mistiming))));
            } else if ("sent_tab".equals(getCurrentTab())) {
                holder.actionName.setVisibility(View.VISIBLE);
                holder.actionName.setText(info.getActionName());
                holder.requestTime_1.setVisibility(View.VISIBLE);
                holder.requestTime_1.setText(df.format(new Date(df.parse(info.getRequestTime()).getTime() + (local_Mistiming - mistiming))));
                holder.complete_partDate.setVisibility(View.GONE);
            } else {
                holder.actionName.setVisibility(View.VISIBLE);
                holder.complete_partDate.setVisibility(View.VISIBLE);
                holder.actionName.setText(info.getActionName());
                holder.requestTime_1.setVisibility(View.GONE);
                // A null time leaves the text view empty.
                if (info.getResponseTime() != null) {
                    holder.responseTime.setText(df.format(new Date(df.parse(info.getResponseTime()).getTime() + (local_Mistiming - mistiming))));
                } else {
                    holder.responseTime.setText("");
                }
                if (info.getRequestTime() != null) {
                    holder.requestTime_2.setText(df.format(new Date(df.parse(info.getRequestTime()).getTime() + (local_Mistiming - mistiming))));
                } else {
                    holder.requestTime_2.setText("");
                }
            }
            // The warning shows when expiredate is one of the seven values above expiretime - 8 up
            // to expiretime - 1, and never on the archive tab. With expiretime 60, that is 53
            // through 59.
            int date = MailBoxUserUtil.expiretime - 8;
            int days = MailBoxUserUtil.expiretime - 1;
            if (!currentTab.equals("archive_tab") && expiredate > date && expiredate <= days) {
                // expiry is the creation time (clock-corrected) plus six 10-day periods
                long expiretimes = df.parse(info.getCreateTime()).getTime() + (local_Mistiming - mistiming) + 6 * 864000000L;
                holder.expried_date_layout.setVisibility(View.VISIBLE);
                holder.expired_image.setVisibility(View.VISIBLE);
                holder.expried_text.setText("Expire: ");
                holder.expried_date.setText(df.format(new Date(expiretimes)));
            } else {
                holder.expried_date_layout.setVisibility(View.GONE);
                holder.expired_image.setVisibility(View.GONE);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertView;
    }

}
