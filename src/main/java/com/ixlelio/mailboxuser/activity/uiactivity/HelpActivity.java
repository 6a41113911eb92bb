/*
 * Shows the help screen: the logo, the installed version name, a tier badge and an entry that
 * opens CurrentUsageDetailActivity. onCreate reads the tier code from the sharedpreferences_login
 * preferences before binding views, because setTierStatusImage compares that stored value. The
 * done control closes the screen with its own top-to-bottom animation pair.
 */
package com.ixlelio.mailboxuser.activity.uiactivity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlelio.mailboxuser.activity.R;
import com.ixlelio.mailboxuser.activity.application.MailboxUserApplication;
import com.ixlelio.mailboxuser.activity.util.IntentHelperUtil;
import com.ixlelio.mailboxuser.activity.webImage.WebImageView;

public class HelpActivity extends BaseActivity {

    private TextView doneBt = null;
    private MailboxUserApplication mailboxUserApplication = null;

    private Handler handlerMg = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }
    };
    private String mTierStatus;
    private ImageView mTierStatusImage;
    private WebImageView logo;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        mailboxUserApplication = (MailboxUserApplication) this.getApplication();
        // Defaults to an empty string when no tier is saved, so the later equals calls never run
        // on null.
        mTierStatus = getSharedPreferences("sharedpreferences_login", MODE_PRIVATE).getString("tier","");
        setActionBarMiddleImage();
        initInstance();
        setTierStatusImage();
    }

    private void setActionBarMiddleImage() {
        logo = (WebImageView) findViewById(R.id.logo);
        String logo_url = getSharedPreferences("smart_scan_user", MODE_PRIVATE)
                .getString("logo_url", "");
        Drawable defaultImage = getResources().getDrawable(R.drawable.logo1);
        logo.setImageWithURL(this, logo_url, defaultImage);
    }

    private void initInstance() {
        doneBt = (TextView) findViewById(R.id.doneBt);
        doneBt.setVisibility(View.VISIBLE);
        doneBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_top,
                        R.anim.out_to_bottom);
            }
        });

        TextView version = (TextView) findViewById(R.id.version_right);
        String versionName;
        // If the package lookup fails, the version field keeps its layout text and the error is
        // only printed.
        try {
            versionName = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            version.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        RelativeLayout currentUsagePart = (RelativeLayout) findViewById(R.id.current_usage_part);
        currentUsagePart.setOnClickListener(currentUsageClick);
    }

    private View.OnClickListener currentUsageClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = IntentHelperUtil.getInstance().getIntent(
                    HelpActivity.this, CurrentUsageDetailActivity.class);
            startActivity(intent);
            // Slides in from the right; the detail screen's back button plays the opposite slide
            // when it closes.
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    protected void onResume() {
        super.onResume();
    }

    private void setTierStatusImage() {
        mTierStatusImage = (ImageView) findViewById(R.id.tier_image);
        // Tier codes map S to silver, G to gold and B to bronze; an empty code or any other value
        // leaves the image background as it is.
        if(!mTierStatus.equals("")){
            if(mTierStatus.equals("S")){
                mTierStatusImage.setBackground(getResources().getDrawable(R.drawable.silver));
            }else if(mTierStatus.equals("G")){
                mTierStatusImage.setBackground(getResources().getDrawable(R.drawable.gold));
            }else if(mTierStatus.equals("B")){
                mTierStatusImage.setBackground(getResources().getDrawable(R.drawable.bronze));
            }
        }
    }

}
