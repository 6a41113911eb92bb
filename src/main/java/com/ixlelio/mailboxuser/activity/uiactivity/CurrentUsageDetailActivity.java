/*
 * Shows the current month's plan rates, allowances and usage counts for the saved store, fetched
 * from the report endpoint. onCreate reads the store and user ids and the logo URL from the
 * smart_scan_user preferences. If the network is available, it shows a wait dialog and starts
 * GetReportTask. The task's background step posts to the report API and parses the reply for that
 * store id. onPostExecute then folds the report rows into reportMap and copies them into the
 * TextViews. When offline, a warning dialog is shown and nothing is fetched, but the views are
 * still bound.
 */
package com.ixlelio.mailboxuser.activity.uiactivity;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlelio.mailboxuser.activity.R;
import com.ixlelio.mailboxuser.activity.application.MailboxUserApplication;
import com.ixlelio.mailboxuser.activity.bean.CurrentUsageReport;
import com.ixlelio.mailboxuser.activity.http.DataParsing;
import com.ixlelio.mailboxuser.activity.http.HttpCommunicateClient;
import com.ixlelio.mailboxuser.activity.util.HttpCummunicateUtil;
import com.ixlelio.mailboxuser.activity.util.ProgressDialogUtil;
import com.ixlelio.mailboxuser.activity.webImage.WebImageView;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentUsageDetailActivity extends BaseActivity {
    private List<CurrentUsageReport> currentReportList = null;
    private MailboxUserApplication mailboxUserApplication = null;
    private TextView monthRate = null;
    private TextView monthPlan = null;
    private TextView monthUsage = null;
    private TextView preRate = null;
    private TextView prePlan = null;
    private TextView preUsage = null;
    private TextView scanRate = null;
    private TextView scanPlan = null;
    private TextView scanUsage = null;
    private TextView depositRate = null;
    private TextView depositPlan = null;
    private TextView depositUsage = null;
    private TextView shredRate = null;
    private TextView shredPlan = null;
    private TextView shredUsage = null;
    private TextView forwardRate = null;
    private TextView forwardPlan = null;
    private TextView forwardUsage = null;
    private TextView trashRate = null;
    private TextView trashPlan = null;
    private TextView trashUsage = null;
    private TextView title = null;
    /**
     * Holds the values to display, keyed as section plus column (for example scan_plan or
     * trash_usage); filled and read back only inside onPostExecute.
     */
    private Map<String, String> reportMap = new HashMap<String, String>();
    /**
     * Passed to the report parser so the reply is read for this store.
     */
    String mStoreId;
    String mUserId;
    private WebImageView logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_usage_detail);
        // 应用程序实例
        mailboxUserApplication = (MailboxUserApplication) this.getApplication();
        getSharedPreferencesData();
        setActionBarMiddleImage();
        // The task is started before initInstance binds the TextViews; this still works because
        // onPostExecute is posted to the main thread and cannot run until onCreate has returned.
        if (mailboxUserApplication.hasAvaliableNetWork()) {
            ProgressDialogUtil.showProgressDialog(this, R.string.wait);
            new GetReportTask().execute();
        } else {
            ProgressDialogUtil.showWarningMessageDialog(this, R.string.offline);
        }
        initInstance();
    }

    private void getSharedPreferencesData() {
        // Without a saved login, both ids fall back to empty strings.
        mStoreId = getSharedPreferences("smart_scan_user", MODE_PRIVATE).getString("store_id",
                "");
        mUserId = getSharedPreferences("smart_scan_user", MODE_PRIVATE).getString("user_id", "");
    }

    private void setActionBarMiddleImage() {
        logo = (WebImageView) findViewById(R.id.logo);
        // The saved URL is handed to the view together with logo1 as its default image.
        String logo_url = getSharedPreferences("smart_scan_user", MODE_PRIVATE).getString(
                "logo_url",
                "");
        Drawable defaultImage = getResources().getDrawable(R.drawable.logo1);
        logo.setImageWithURL(this, logo_url, defaultImage);
    }

    /**
     * Binds one rate, plan and usage TextView for each section (monthly, mail, scan, deposit,
     * forward, shred, trash) plus the title; these must be bound before onPostExecute writes to
     * them.
     */
    private void initInstance() {
        Button backButton = (Button) findViewById(R.id.backBt);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes with a left-to-right slide, the reverse of the right-to-left slide
                // HelpActivity plays when it opens this screen.
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        monthRate = (TextView) findViewById(R.id.month_rate_id);
        monthPlan = (TextView) findViewById(R.id.month_plan_id);
        monthUsage = (TextView) findViewById(R.id.month_usage_id);

        preRate = (TextView) findViewById(R.id.pre_rate_id);
        prePlan = (TextView) findViewById(R.id.pre_plan_id);
        preUsage = (TextView) findViewById(R.id.pre_usage_id);

        scanRate = (TextView) findViewById(R.id.scan_rate_id);
        scanPlan = (TextView) findViewById(R.id.scan_plan_id);
        scanUsage = (TextView) findViewById(R.id.scan_usage_id);

        depositRate = (TextView) findViewById(R.id.deposit_rate_id);
        depositPlan = (TextView) findViewById(R.id.deposit_plan_id);
        depositUsage = (TextView) findViewById(R.id.deposit_usage_id);

        forwardRate = (TextView) findViewById(R.id.forward_rate_id);
        forwardPlan = (TextView) findViewById(R.id.forward_plan_id);
        forwardUsage = (TextView) findViewById(R.id.forward_usage_id);

        shredRate = (TextView) findViewById(R.id.shred_rate_id);
        shredPlan = (TextView) findViewById(R.id.shred_plan_id);
        shredUsage = (TextView) findViewById(R.id.shred_usage_id);

        trashRate = (TextView) findViewById(R.id.trash_rate_id);
        trashPlan = (TextView) findViewById(R.id.trash_plan_id);
        trashUsage = (TextView) findViewById(R.id.trash_usage_id);

        title = (TextView) findViewById(R.id.title_id);
    }

    /**
     * Fetches and parses the report off the main thread, then fills the screen on the main thread;
     * the result is null whenever the request or the parsing throws.
     */
    class GetReportTask extends AsyncTask<Void, Void, List<CurrentUsageReport>> {

        @Override
        protected List<CurrentUsageReport> doInBackground(Void... params) {
            List<CurrentUsageReport> reports = null;
            // The request body is an empty string and the endpoint is
            // HttpCummunicateUtil.REPORT_API.
            try {
                // 发送请求,获取报表数据
                String response = HttpCommunicateClient.getInstance().post("",
                        new URI(HttpCummunicateUtil.REPORT_API),
                        getApplicationContext());
                Log.d("ivan", "re: " + response);
                // 解析返回的数据
                reports = DataParsing.getInstance().parsingReport(response, mStoreId);

            } catch (Exception e) {
                // Any failure, such as a malformed URI or a parse error, is only logged, so
                // reports stays null and onPostExecute skips the fill loop.
                e.printStackTrace();
                Log.e("ivan", "error: " + e.getMessage());
            }
            return reports;
        }

        @Override
        protected void onPostExecute(List<CurrentUsageReport> report) {
            super.onPostExecute(report);
            // Every row is run through all of the tests below rather than an if/else chain. A
            // row's plan name picks at most one rate key, while any non-null total on that same
            // row is also stored. A later row overwrites an earlier one's total, so with row A
            // (scan total 5) followed by row B (scan total 7) the map ends with scan_usage 7.
            if (report != null) {
                for (CurrentUsageReport currentUsageReport : report) {
                    // Plan names must match exactly, including case, so a row whose plan reads
                    // "monthly fee" is not picked up here.
                    if ("Monthly Fee".equals(currentUsageReport.getPlan())) {
                        reportMap.put("month_rate", currentUsageReport.getRate());
                    }
                    if ("Extra Mail/Piece".equals(currentUsageReport.getPlan())) {
                        reportMap.put("pre_rate", currentUsageReport.getRate());
                    }
                    if ("Free Mails/Month".equals(currentUsageReport.getPlan())) {
                        // For the "Free ..." rows, the allowance is taken from the row's rate
                        // field and stored as that section's plan value.
                        reportMap.put("pre_plan", currentUsageReport.getRate());
                    }
                    if (currentUsageReport.getMailTotalNum() != null) {
                        reportMap.put("pre_usage", currentUsageReport.getMailTotalNum());
                    }
                    if ("Extra Scan/Page".equals(currentUsageReport.getPlan())) {
                        reportMap.put("scan_rate", currentUsageReport.getRate());
                    }
                    if ("Free Scans/Month".equals(currentUsageReport.getPlan())) {
                        reportMap.put("scan_plan", currentUsageReport.getRate());
                    }
                    if (currentUsageReport.getScanTotalNum() != null) {
                        reportMap.put("scan_usage",
                                currentUsageReport.getScanTotalNum());
                    }
                    if ("Check Deposit".equals(currentUsageReport.getPlan())) {
                        reportMap.put("deposit_rate", currentUsageReport.getRate());
                    }
                    if (currentUsageReport.getDepositTotalNum() != null) {
                        reportMap.put("deposit_usage",
                                currentUsageReport.getDepositTotalNum());
                    }
                    if ("Extra Shred/Piece".equals(currentUsageReport.getPlan())) {
                        reportMap.put("shred_rate", currentUsageReport.getRate());
                    }
                    if ("Free Shreds/Piece".equals(currentUsageReport.getPlan())) {
                        reportMap.put("shred_plan", currentUsageReport.getRate());
                    }
                    if (currentUsageReport.getShredTotalNum() != null) {
                        reportMap.put("shred_usage",
                                currentUsageReport.getShredTotalNum());
                    }
                    // Unlike the other plan checks, this one ignores case, so "extra forward
                    // mail/page" also matches.
                    if ("Extra Forward Mail/Page".equalsIgnoreCase(currentUsageReport.getPlan())) {
                        reportMap.put("forward_rate", currentUsageReport.getRate());
                    }
                    if(currentUsageReport.getForwardTotalNum()!=null){
                        reportMap.put("forward_usage", currentUsageReport.getForwardTotalNum() );
                    }
                    if ("Extra Trash/Piece".equals(currentUsageReport.getPlan())) {
                        reportMap.put("trash_rate", currentUsageReport.getRate());
                    }
                    if ("Free Trashes/Piece".equals(currentUsageReport.getPlan())) {
                        reportMap.put("trash_plan", currentUsageReport.getRate());
                    }
                    if (currentUsageReport.getTrashTotalNum() != null) {
                        reportMap.put("trash_usage",
                                currentUsageReport.getTrashTotalNum());
                    }
                }
            }
            // If nothing was collected (a null list, an empty list or no matching rows), the
            // layout's default texts stay and only the progress dialog is dismissed below.
            if (!reportMap.isEmpty()) {
                String dateString = new Date().toString();
                // Date.toString() begins with a three-letter day, a space and then the
                // three-letter month, so characters 4 to 7 give the month plus a trailing space; a
                // string starting "Wed Jan " yields "Jan ".
                String dateMonth = dateString.substring(4, 8);

                title.setText("Current Usage - " + dateMonth);
                // 月租
                String month_rate = reportMap.get("month_rate");
                // Rate fields get no zero fallback, unlike the plan and usage fields below.
                monthRate.setText(month_rate);

                // 邮件
                String pre_rate = reportMap.get("pre_rate");
                preRate.setText(pre_rate);

                String pre_plan = reportMap.get("pre_plan");
                if (pre_plan != null) {
                    prePlan.setText(pre_plan);
                } else {
                    // A missing value shows the R.string.zero resource instead of the raw map
                    // value.
                    prePlan.setText(R.string.zero);
                }
                String pre_usage = reportMap.get("pre_usage");
                if (pre_usage != null) {
                    preUsage.setText(pre_usage);
                } else {
                    preUsage.setText(R.string.zero);
                }

                // 扫描
                String scan_rate = reportMap.get("scan_rate");
                scanRate.setText(scan_rate);

                String scan_plan = reportMap.get("scan_plan");
                if (scan_plan != null) {
                    scanPlan.setText(scan_plan);
                } else {
                    scanPlan.setText(R.string.zero);
                }

                String scan_usage = reportMap.get("scan_usage");
                if (scan_usage != null) {
                    // Only scan usage is parsed and rounded to a whole number: "12.6" becomes 13
                    // and "12.4" becomes 12, since Math.round on a float returns an int.
                    String usage = String.valueOf(Math.round(Float
                            .parseFloat(scan_usage)));
                    scanUsage.setText(usage);
                } else {
                    scanUsage.setText(R.string.zero);
                }

                // 存款单
                String deposit_rate = reportMap.get("deposit_rate");
                depositRate.setText(deposit_rate);
                String deposit_plan = reportMap.get("deposit_plan");
                if (deposit_plan != null) {
                    depositPlan.setText(deposit_plan);
                } else {
                    depositPlan.setText(R.string.zero);
                }
                String deposit_usage = reportMap.get("deposit_usage");
                if (deposit_usage != null) {
                    depositUsage.setText(deposit_usage);
                } else {
                    depositUsage.setText(R.string.zero);
                }

                // 碎纸
                String shred_rate = reportMap.get("shred_rate");
                shredRate.setText(shred_rate);
                String shred_plan = reportMap.get("shred_plan");
                if (shred_plan != null) {
                    shredPlan.setText(shred_plan);
                } else {
                    shredPlan.setText(R.string.zero);
                }
                String shred_usage = reportMap.get("shred_usage");
                if (shred_usage != null) {
                    shredUsage.setText(shred_usage);
                } else {
                    shredUsage.setText(R.string.zero);
                }
                // 转发
                String forward_rate = reportMap.get("forward_rate");
                forwardRate.setText(forward_rate);
                String forward_usage = reportMap.get("forward_usage");
                if (forward_usage != null) {
                    forwardUsage.setText(forward_usage);
                } else {
                    forwardUsage.setText(R.string.zero);
                }
                // No forward plan value is collected, so this field always shows the zero
                // resource.
                forwardPlan.setText(R.string.zero);
                
                //Trash
                String trash_rate = reportMap.get("trash_rate");
                trashRate.setText(trash_rate);
                String trash_plan = reportMap.get("trash_plan");
                if (trash_plan != null) {
                    trashPlan.setText(trash_plan);
                } else {
                    trashPlan.setText(R.string.zero);
                }
                String trash_usage = reportMap.get("trash_usage");
                if (trash_usage != null) {
                    trashUsage.setText(trash_usage);
                } else {
                    trashUsage.setText(R.string.zero);
                }

            }
            // Reached on every path, including a null or empty result, so the wait dialog shown in
            // onCreate is always taken down once the task finishes.
            ProgressDialogUtil.dismissProgressDialog();
        }

    }

}
