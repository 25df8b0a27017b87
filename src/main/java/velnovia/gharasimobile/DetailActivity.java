/*
 * Shows the fields and attached images of one operation item and offers delete, edit and message
 * actions on it. The views, the item map data and operationName are static, so renderDetails and
 * showDetails can fill the screen from any Context once onCreate has bound the views. onCreate
 * either renders a map passed in the intent extras at once or asks the server for the item through
 * loadDetail. renderDetails turns the map into labelled text rows, a status icon and images, and
 * sets the button tags that actionClickListener splits to know which item to act on.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.image.ImageLoader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DetailActivity extends AppCompatActivity {
    public static TextView backView;
    public static TextView errorView;
    private DbHelper helper;
    /**
     * Bound in onCreate and used by renderDetails, so the static render methods must not run
     * before this activity's onCreate.
     */
    public static LinearLayout detailLayout, actionsLayout;
    public static ImageView deleteButton, editButton, printButton,
            messageButton;
    public static TextView eventImage, eventsView;

    /**
     * Created in onCreate and used by renderDetails to load each attached image.
     */
    public static ImageLoader imageLoader;
    /**
     * Set by renderDetails from the item shown and passed to the chat screen by the message
     * action.
     */
    public static String operationName = "";
    /**
     * opitemId comes from the intent extras; isServer is sent once as the isserver parameter and
     * then reset to "0".
     */
    private String opitemId = "", isServer = "0";
    /**
     * The item currently shown, as field name to string value; set from the intent extras or by
     * showDetails.
     */
    public static HashMap<String, String> data;

    /**
     * Each action button's tag has the form type_id, set in renderDetails; for example "edit_17"
     * opens the edit screen for item 17.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // pieces[0] is the action type and pieces[1] the item id; the id comes from the tag at
            // click time, not from the opitemId field.
            String[] pieces = String.valueOf(v.getTag()).split("_");
            String operationType = pieces[0];
            final String opitemId = pieces[1];

            // Deleting asks for confirmation first; only the positive button sends the request,
            // and cancel does nothing.
            if (operationType.equals("del")) {
                // Delete the opitem
                new AlertDialog.Builder(DetailActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert).setTitle("حذف العملية")
                        .setMessage("هل أنت متأكد أنك ترغب في حذف العملية؟")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Send the delete request to the api
                                HashMap<String, String> param = new HashMap<String, String>();
                                param.put("client_id", ApiUtil
                                        .getClientInfo(DetailActivity.this)
                                        .get("client_id"));
                                param.put("key", ApiUtil.apiKey);
                                param.put("opitem_id", opitemId);
                                String[] pair = ApiUtil.makePair(
                                        "android/delete", "POST");
                                // The request is tagged "deleteitem" and started with plain
                                // execute; no resultListener is set here.
                                ServerTask task = new ServerTask(
                                        DetailActivity.this, param, null, null,
                                        "deleteitem");
                                task.execute(pair);

                            }

                        }).setNegativeButton("الغاء", null).show();

            }
            // end if delete

            if (operationType.equals("edit")) {
                // Edit the opitem
                Intent intent = new Intent();
                // The edit screen receives only the item id.
                intent.setClass(DetailActivity.this, OperationActivity.class);
                intent.putExtra("opitem_id", opitemId);
                startActivity(intent);
            }
            // end if edit

            if (operationType.equals("msg")) {
                // Open msgs
                Intent intent = new Intent();
                // The chat screen gets the id and the operation name last stored by renderDetails.
                intent.setClass(DetailActivity.this, ChatActivity.class);
                intent.putExtra("opitem_id", opitemId);
                intent.putExtra("operation_name", operationName);
                startActivity(intent);
            }
            // end if msg
        }
    };

    /**
     * Load the detail from the api based on the id
     *
     */
    private void loadDetail() {
        // Any exception thrown while building or starting the detail request is shown as a short
        // toast.
        try {
            // Loading info from api
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("client_id",
                    ApiUtil.getClientInfo(this).get("client_id"));
            param.put("opitem_id", opitemId);
            param.put("key", ApiUtil.apiKey);
            param.put("loaddetail", "1");
            param.put("isserver", isServer);
            // Reset right after use so only this request carries a forced value.
            isServer = "0";
            String[] pair = ApiUtil.makePair("android/getData", "POST");
            ServerTask task = new ServerTask(this, param, null, null,
                    "loaddetail");
            task.execute(pair);

        } catch (Exception exc) {
            Toast.makeText(this, exc + "", Toast.LENGTH_SHORT).show();

        }
    }

    // render the details
    public static void renderDetails(Context context) {
        // Clears the previous item's rows so repeated calls do not stack them. data and the static
        // views must already be set, and context must be an Activity because it is cast to set the
        // title.
        detailLayout.removeAllViews();
        List<String> list = new ArrayList<String>();
        // Every field starts as an empty string and is filled only when its key has a non-null
        // value, so a missing key leaves its row out below.
        String operationName = "", typeOp = "", customerName = "", numReg = "", numSim = "", dateIssue = "", birthDate = "", tel = "", packageType = "", okDone = "", state = "", price = "", extraAmount = "", imgPath = "", reason = "", notes = "", datePost = "", dateDone = "";
        String runningByUser = "", transName = "";
        // Get operationName
        if (data.containsKey("operation_name")) {
            if (data.get("operation_name") != null) {
                operationName = data.get("operation_name").toString();

            }
        }
        // Checked after operation_name, so opitem_name_op wins when both are present.
        if (data.containsKey("opitem_name_op")) {
            if (data.get("opitem_name_op") != null) {
                operationName = data.get("opitem_name_op").toString();

            }
        }

        // get operation id

        String opId = "";
        if (data.get("opitem_id") != null) {
            opId = data.get("opitem_id").toString();

        }

        // The tags carry this item's id for actionClickListener to split off.
        deleteButton.setTag("del_" + opId);
        editButton.setTag("edit_" + opId);
        messageButton.setTag("msg_" + opId);

        if (!operationName.equals("") && operationName.equals("null")) {
        }

        if (data.get("opitem_typeoperation") != null) {
            typeOp = data.get("opitem_typeoperation").toString();

        }
        // Type code "1" or "2" becomes its label; any other or missing value leaves the type row
        // out.
        if (typeOp.equals("1")) {
            typeOp = "شريحة";
        } else if (typeOp.equals("2")) {
            typeOp = "برمجة";
        } else {
            typeOp = "";
        }

        if (data.get("opitem_name") != null) {
            customerName = data.get("opitem_name").toString();

        }

        if (data.get("opitem_typetarif") != null) {
            packageType = data.get("opitem_typetarif").toString();
            try {
                if (!packageType.equals("")) {
                    // The stored value is looked up among the package amounts and replaced by the
                    // title at the same index. If it is not found, indexOf gives -1, the array
                    // access throws, and the empty catch keeps the raw value, so an unknown "250"
                    // is shown as "250".
                    List amounts = Arrays.asList(ApiUtil.getPackageAmounts());
                    int index = amounts.indexOf(packageType);
                    packageType = ApiUtil.getPackageTitles()[index];
                }
            } catch (Exception exc) {

            }
        }

        if (data.get("opitem_number_sim") != null) {
            numSim = data.get("opitem_number_sim").toString();

        }
        if (data.get("opitem_number_reg") != null) {
            numReg = data.get("opitem_number_reg").toString();

        }
        if (data.get("opitem_date_issue") != null) {
            dateIssue = data.get("opitem_date_issue").toString();

        }
        if (data.get("opitem_date_bd") != null) {
            birthDate = data.get("opitem_date_bd").toString();

        }
        if (data.get("opitem_tel") != null) {
            tel = data.get("opitem_tel").toString();

        }

        if (data.get("opitem_runningbyuser") != null) {
            runningByUser = data.get("opitem_runningbyuser").toString();

        }

        // okDone gets the first label for "1" and the second for any other value; a missing key
        // leaves it empty and its row out.
        if (data.get("opitem_isDone") != null) {
            if (data.get("opitem_isDone").toString().equals("1")) {
                okDone = "جاهز";
            } else {
                okDone = "غير جاهز";
            }
        }

        // Same pattern for opitem_isSeen, which fills the state row.
        if (data.get("opitem_isSeen") != null) {
            if (data.get("opitem_isSeen").toString().equals("1")) {
                state = "ملغي";
            } else {
                state = "مقيد";
            }
        }

        if (data.get("opitem_price") != null) {
            price = data.get("opitem_price").toString();

        }

        if (data.get("opitem_path_img") != null) {
            imgPath = data.get("opitem_path_img").toString();

        }

        // Extra amount and notes are kept only when non-empty.
        if (data.containsKey("opitem_anothersum")) {
            if (data.get("opitem_anothersum") != null
                    && !data.get("opitem_anothersum").equals(""))
                extraAmount = data.get("opitem_anothersum").toString();
        }
        // Get notes
        if (data.containsKey("opitem_notes")) {
            if (data.get("opitem_notes") != null
                    && !data.get("opitem_notes").equals(""))
                notes = data.get("opitem_notes").toString();

        }

        if (data.get("opitem_reason") != null) {
            reason = data.get("opitem_reason").toString();

        }
        if (data.get("opitem_date_posted") != null) {
            datePost = data.get("opitem_date_posted").toString();

        }
        if (data.get("opitem_date_done") != null) {
            dateDone = data.get("opitem_date_done").toString();

        }

        // Getting the details rows
        TextView txt;

        // Stored before the rows are built, even when empty, so the message action can pass the
        // name to the chat screen.
        DetailActivity.operationName = operationName;

        // Rows are added in a fixed order, and each is skipped when its value is empty.
        if (!operationName.equals("") && operationName != null) {
            list.add("نوع العملية: " + operationName + " ");
            ((Activity) context).setTitle(operationName);
        }
        if (!typeOp.equals("") && typeOp != null) {
            list.add("النوع: " + typeOp + " ");
        }
        if (!customerName.equals("") && customerName != null) {
            list.add("الزبون: " + customerName + " ");
        }
        if (!numReg.equals("") && numReg != null) {
            list.add(" رقم البطاقة: " + numReg + " ");
        }
        if (!numSim.equals("") && numSim != null) {
            list.add(" رقم الشريحة: " + numSim + " ");
        }
        // Issue and birth dates of all zeros count as unset and are not shown.
        if (!dateIssue.equals("") && dateIssue != null
                && !dateIssue.equals("0000-00-00")) {
            list.add(" تأريخ الاصدار: " + dateIssue + " ");
        }

        if (!birthDate.equals("") && birthDate != null
                && !birthDate.equals("0000-00-00")) {
            list.add(" تأريخ الميلاد: " + birthDate + " ");
        }

        if (!tel.equals("") && tel != null) {
            list.add(" رقم التلفون: " + tel + " ");
        }
        if (!okDone.equals("") && okDone != null) {
            list.add(" الجاهزية: " + okDone + " ");
        }
        if (!state.equals("") && state != null) {
            list.add(" الحالة: " + state + " ");
        }

        if (!packageType.equals("") && packageType != null) {
            list.add(" نوع الباقة: " + packageType + " ");
        }
        if (!price.equals("") && price != null) {
            list.add(" السعر: " + price + " ");
        }
        // Checking if the opitem is running
        if ("1".equals(data.get("opitem_isDone"))) {
            eventImage.setBackgroundResource(R.drawable.ic_true_done);
            eventsView.setText("العملية جاهزة");
        } else if ("1".equals(data.get("opitem_isSeen"))) {
            eventImage.setBackgroundResource(R.drawable.ic_true_ban);
            eventsView.setText("العملية ملغية! راجع سبب الالغاء");
        } else {
            // Running needs isDone to be exactly "0" and a runningByUser other than "0"; a missing
            // runningByUser is "" and so passes. Example: isDone "0", isSeen "0" and no
            // runningByUser key give the running icon, while a missing isDone gives the queued
            // icon with empty text.
            if (!runningByUser.equals("0") && "0".equals(data.get("opitem_isDone"))
                    && !"1".equals(data.get("opitem_isSeen"))) {
                eventImage.setBackgroundResource(R.drawable.ic_true_running);
                eventsView.setText("جاري تنفيذ العملية...");
            } else {
                eventImage.setBackgroundResource(R.drawable.ic_true_que);
                eventsView.setText("");
            }
        }

        if (!extraAmount.equals("") && extraAmount != null) {
            list.add(" المبلغ الاضافي: " + extraAmount + " ");
        }

        if (!reason.equals("") && reason != null) {
            list.add(" سبب الغاء العملية: " + reason + " ");
        }
        if (!notes.equals("") && notes != null) {
            list.add(" ملاحظات: " + notes + " ");
        }

        // Posted and done times use a different all-zero form, which also counts as unset.
        if (!datePost.equals("") && !datePost.equals("00:00:00 0000:00:00")
                && datePost != null) {
            list.add(" تأريخ التقديم: " + datePost + " ");
        }
        if (!dateDone.equals("") && !dateDone.equals("00:00:00 0000:00:00")
                && dateDone != null) {
            list.add(" تأريخ التنفيذ: " + dateDone + " ");
        }

        // The transfer fields below are read straight from data and added only when non-empty.
        if (data.get("opitem_sender") != null
                && !data.get("opitem_sender").equals("")) {
            list.add("  اسم المرسل الرباعي: " + data.get("opitem_sender") + " ");
        }

        if (data.get("opitem_receiver") != null
                && !data.get("opitem_receiver").equals("")) {
            list.add("  اسم المستلم الرباعي: " + data.get("opitem_receiver")
                    + " ");
        }

        if (data.get("opitem_address") != null
                && !data.get("opitem_address").equals("")) {
            list.add("    العنوان: " + data.get("opitem_address") + " ");
        }

        if (data.get("opitem_transno") != null
                && !data.get("opitem_transno").equals("")) {
            list.add("    رقم الحوالة: " + data.get("opitem_transno") + " ");
        }

        if (data.get("opitem_transname") != null
                && !data.get("opitem_transname").equals("")) {
            list.add("    اسم شركة الحوالة: "
                    + data.get("opitem_transname") + " ");
        }

        if (data.get("opitem_amount") != null
                && !data.get("opitem_amount").equals("")) {
            list.add("    مبلغ الحوالة: " + data.get("opitem_amount") + " ");
        }

        // transf_name gets its own row, separate from opitem_transname.
        if (data.get("transf_name") != null
                && !data.get("transf_name").isEmpty()) {
            transName = data.get("transf_name");
        } else
            transName = "";
        if (!transName.equals("")) {
            list.add(" شركة الحوالة: " + transName + " ");
        }

        // Each row becomes a selectable TextView, so its value can be copied; rows appear in list
        // order.
        for (String str : list) {
            txt = new TextView(context);
            txt.setText(str);
            txt.setTextIsSelectable(true);
            txt.setBackgroundResource(R.drawable.txtlines);
            txt.setPadding(10, 25, 10, 25);
            detailLayout.addView(txt);
        }
        // loops to get rows

        // getting attached files
        if (!imgPath.equals("") && imgPath != null) {
            // Several attachments are joined with "@". Empty pieces, such as those from a trailing
            // "@", are skipped. Each remaining path is resolved against ApiUtil.baseUrl.
            String[] paths = imgPath.split("@");
            // Each image fills the layout width, keeps its aspect ratio through adjustViewBounds,
            // and is placed below the text rows in path order.
            for (int j = 0; j < paths.length; j++) {
                String pthStr = paths[j];

                if (!pthStr.equals("") && pthStr != null) {
                    // Start if attached file
                    String imgStr = ApiUtil.baseUrl + pthStr;
                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                    parms.gravity = Gravity.CENTER;
                    ImageView imgView = new ImageView(context);
                    imageLoader.displayImage(imgStr, imgView);
                    imgView.setLayoutParams(parms);
                    imgView.setAdjustViewBounds(true);
                    detailLayout.addView(imgView);
                }
                // end if
            }
            // end loop for images
        }
        // end if image path
    }// end function, render details

    // Show details
    public static void showDetails(Context context,
                                   HashMap<String, String> hashData) {
        // Replaces the item shown and redraws it; usable once this screen's onCreate has bound the
        // static views.
        data = hashData;
        renderDetails(context);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Without a login this screen is finished before the login screen starts, so back does not
        // return here.
        if (!ApiUtil.isLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(intent);
        } else {

            helper = new DbHelper(this);
            ApiUtil.setupActionBar(this, "التفاصيل", "detail");
            actionsLayout = (LinearLayout) findViewById(R.id.linactionsd);
            imageLoader = new ImageLoader(this);
            // Set Txts
            detailLayout = (LinearLayout) findViewById(R.id.detailLay);
            backView = (TextView) findViewById(R.id.txtrunbackDetail);
            errorView = (TextView) findViewById(R.id.txt_detail_error);
            // Tapping the error text retries the detail request.
            errorView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadDetail();
                }
            });

            // set imageviews
            deleteButton = (ImageView) findViewById(R.id.imgdeleteItemd);
            editButton = (ImageView) findViewById(R.id.imgeditItemd);
            printButton = (ImageView) findViewById(R.id.imgprintItemd);
            messageButton = (ImageView) findViewById(R.id.imgmsgItemd);

            deleteButton.setOnClickListener(actionClickListener);
            editButton.setOnClickListener(actionClickListener);
            messageButton.setOnClickListener(actionClickListener);

            eventsView = (TextView) findViewById(R.id.txtevents);
            eventImage = (TextView) findViewById(R.id.txteventimg);

            // With listData in the extras, the map is shown at once and the actions row made
            // visible; otherwise the item is fetched by opitem_id. With no extras at all, nothing
            // is loaded.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("opitem_id")) {
                    opitemId = (String) extras.get("opitem_id");
                }
                if (extras.containsKey("listData")) {
                    // The extra is cast to a HashMap and becomes the static data.
                    data = (HashMap) extras.get("listData");
                    renderDetails(DetailActivity.this);
                    actionsLayout.setVisibility(LinearLayout.VISIBLE);
                } else {
                    loadDetail();
                }
            }
            // end if isset bundle items
        }
        // end if user is logged in
    }

    public void refreshMyData() {

        // Makes the next detail request send isserver=1, then sends it.
        isServer = "1";
        loadDetail();
    }

}// end class
