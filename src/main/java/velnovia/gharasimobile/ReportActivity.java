/*
 * Shows a user's account reports: a running-balance statement, a services statement, a transfers
 * statement, a grouped list of movements, and network charts. Each report is requested from the
 * server through a ServerTask and drawn when onResponse gets the reply tagged with the matching
 * action. The tab handlers detailReport, endReport, mmore and transfers switch the visible layouts
 * and set reportType, which report() and table() read to pick which request to send. tableMode,
 * sent with detail requests, decides whether detail rows become an HTML table in a WebView or a
 * list of native rows. childId and childName narrow requests to one sub-account and name the
 * statement headings; webView holds the page pdf() prints, and shownRows holds the rows
 * exportExcel writes.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.NumberWords;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ServerTask;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every ServerTask started here gets this activity as its resultListener, so all replies come back
 * through onResponse and are told apart only by the action tag given to the task.
 */
public class ReportActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Summary sums filled from the getreport reply; errorView and loaderView show the failure text
     * and the loading indicator around requests.
     */
    public TextView sumMustClient, sumAbsView;
    public TextView sumForClient, errorView, loaderView;
    /**
     * Overwritten from each reply's success and error fields; onResponse runs its handlers only
     * when success is non-empty and error is empty.
     */
    public String errorMessage = "", successMessage = "";

    private LinearLayout managerLayout, detailLayout, endLayout, chartsLayout;
    private TextView dateFromView, dateToView;
    private Button detailButton, endButton, pdfButton, transfersButton, moreButton;
    private Button selectOpsButton;
    private Typeface iconFont;
    /**
     * Names of string resources that hold the icon glyphs; addRow compares its status argument
     * with upIcon to choose the sign and colour, and looks the glyph up by this name.
     */
    private String upIcon = "fa_chevron_up";
    private String downIcon = "fa_chevron_down";
    private DbHelper dbHelper;
    /**
     * Extra arguments of the last reply; fillDetails writes rows to the local table only when the
     * first of them is "0".
     */
    private String[] responseArgs;
    /**
     * Replaced by table(), showBarChart, showMoreStatement, showTransfers and showPieChart;
     * showStatement draws into whichever instance is current, and pdf() prints it.
     */
    private WebView webView;

    private String loadState = "0";

    private LinearLayout detailContainer;
    private LinearLayout morePdfLayout;
    private EditText clientField;
    private PopupWindow popupWindow;
    private View popupView;
    private LinearLayout listLayout;
    private EditText searchField;

    /**
     * Empty until a sub-account is picked in the popup or passed in the intent; clearing
     * clientField empties both, and a non-empty childName replaces the logged-in client's name in
     * statement headings.
     */
    private String childId = "";
    private String childName = "";
    /**
     * Either empty or "table"; sent as mtable with detail, transfer and services requests, and
     * read again in onResponse to choose between the HTML table and native rows.
     */
    private String tableMode = "";
    /**
     * Either empty or "transfers"; set by the tab handlers and read by report() and table().
     */
    private String reportType = "";
    private Dialog opsDialog;
    private LinearLayout opsLayout;
    /**
     * Filled by the getopsmain reply that onCreate requests; openDialog lists one checkbox per
     * entry and shows none while this is still null.
     */
    private ArrayList<HashMap<String, String>> operations;
    /**
     * Ids of the checked operations; kept across dialog openings and sent as opids, joined by
     * commas, with the services request.
     */
    private  ArrayList<String> selectedOpIds = new ArrayList<>();
    /**
     * Last chart replies: pieData feeds showPieChart from its first row only, barData feeds
     * showBarChart and buildBarChartHtml with one entry per branch.
     */
    private  ArrayList<HashMap<String, String>> pieData;
    private  ArrayList<HashMap<String, String>> barData;
    /** The rows of the statement last shown, for exportExcel. */
    private ArrayList<HashMap<String, String>> shownRows;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Binds the views, fills the date range, shows the detail tab, then sends the first requests;
     * detailReport must run after the buttons and layouts are bound because it changes their
     * state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        dbHelper = new DbHelper(this);

        ApiUtil.setupActionBar(this, "التقارير", "report");

        managerLayout = (LinearLayout) findViewById(R.id.linmngr);
        sumForClient = (TextView) findViewById(R.id.lblsumforclient);
        sumMustClient = (TextView) findViewById(R.id.lblsummustclient);
        loaderView = (TextView) findViewById(R.id.loadergifreport);
        errorView = (TextView) findViewById(R.id.txterrorreport);
        sumAbsView = (TextView) findViewById(R.id.lblsumabs);
        detailLayout = (LinearLayout) findViewById(R.id.lindetail);
        endLayout = (LinearLayout) findViewById(R.id.linend);
        detailButton = (Button) findViewById(R.id.btndetail);
        endButton = (Button) findViewById(R.id.btnend);
        dateFromView = (TextView) findViewById(R.id.datefrom);
        dateToView = (TextView) findViewById(R.id.dateto);
        // Dates use yyyy-MM-dd, the same form selectDate writes; offsets 0 and -3 give today and
        // three days earlier, and requests send this text as it is.
        dateToView.setText(ApiUtil.formatDateOffset("yyyy-MM-dd", 0));
        dateFromView.setText(ApiUtil.formatDateOffset("yyyy-MM-dd", -3));

        // Glyph font used by addRow for the up and down icons.
        iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        detailContainer = (LinearLayout) findViewById(R.id.linrptdetail);
        clientField = (EditText) findViewById(R.id.fieldclnts);
        pdfButton = (Button) findViewById(R.id.btnpdf);
        transfersButton = (Button) findViewById(R.id.tbntransfers);
        chartsLayout = (LinearLayout) findViewById(R.id.linsadatcharts);
        moreButton = (Button) findViewById(R.id.btnmore);
        morePdfLayout = (LinearLayout) findViewById(R.id.linmorepdf);
        selectOpsButton = (Button) findViewById(R.id.btnselops);


        // The print path in pdf() runs only above KitKat, so on KitKat and below the button that
        // leads to it is hidden.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            pdfButton.setVisibility(View.GONE);
        }

        final HashMap<String, String> clientInfo = ApiUtil.getClientInfo(this);
        // The client info must hold an ismngr entry or equals throws; only "1" reveals the manager
        // layout.
        if (clientInfo.get("ismngr").equals("1")) {
            managerLayout.setVisibility(View.VISIBLE);
        }

        // Clearing the field drops the chosen sub-account, so later requests go out with an empty
        // childid again; any non-empty text leaves childId as it was.
        clientField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strfield = clientField.getText().toString();
                if (strfield.equals("")) {
                    childId = "";
                    childName = "";
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Starts on the detail tab; detailReport does not use its view argument, so null is
        // accepted.
        detailReport(null);

        Bundle bundle = this.getIntent().getExtras();

        // A caller can open the screen already narrowed to a sub-account through the childid and
        // childname extras. childName is taken even when childid is missing, but only a non-empty
        // childid fills the field and sends a detail request at once.
        if (bundle != null) {
            String extraChildId = bundle.getString("childid");
            String chlName = bundle.getString("childname");
            childName = chlName;

            if (extraChildId != null && !extraChildId.equals("")) {
                childId = extraChildId;
                clientField.setText(chlName);
                loadReportDetail();
            }

        }
        // Loads the operation list with isserver "0" so openDialog has checkboxes to show;
        // refreshMyData repeats this with "1".
        loadOperations("0");
    }

    /**
     * Requests the operations list; the reply comes back under the getopsmain tag and replaces
     * operations.
     */
    public void loadOperations(String isserver) {
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", isserver);
        loadState = "0";
        String[] pair = ApiUtil.makePair("android/getOps", "POST");
        // The last constructor argument is the action tag that onResponse receives and matches to
        // route the reply.
        ServerTask serverTask = new ServerTask(this, params, null, null, "getopsmain");
        serverTask.resultListener = this;
        serverTask.execute(pair);
    }


    /**
     * Stores args first so fillDetails can read them, then parses the reply and runs each block
     * whose action tag matches; several blocks can match one tag, as reportdetail sets shownRows
     * and then draws.
     */
    @Override
    public void onResponse(String value, String action, String... args) {
        this.responseArgs = args;
        try {
            JSONObject response = new JSONObject(value);
            // Both keys must be present; a missing one throws JSONException, which the catch at
            // the end turns into the generic read-error message.
            String success = response.getString("success");
            String error = response.getString("error");
            successMessage = success;
            errorMessage = error;
            // For example success "ok" with error "" runs the handlers, while any non-empty error
            // skips them and is shown by the code after the try.
            if (!successMessage.equals("") && errorMessage.equals("")) {
                if (action.equals("getreport")) {
                    JSONObject data = response.getJSONObject("data");
                    String summust = data.getString("summust");
                    String sumforclient = data.getString("sumpaids");
                    // The sums arrive as HTML fragments and are rendered through Html.fromHtml
                    // rather than as plain text.
                    sumMustClient.setText(Html.fromHtml(summust));
                    sumForClient.setText(Html.fromHtml(sumforclient));
                }
                // The three statement kinds share shownRows, so exportExcel writes whichever of
                // them arrived last; chart, summary and client replies leave it unchanged.
                if (action.equals("reportdetail") || action.equals("getreporttransfers") || action.equals("getreportmore")) {
                    shownRows = ApiUtil.jsonToList(response);
                }
                if (action.equals("reportdetail")) {
                    // tableMode is read when the reply arrives, not when the request was sent, so
                    // switching mode in between changes how this reply is drawn.
                    if (tableMode.equals("table")) {
                        showStatement(ApiUtil.jsonToList(response));
                    } else {
                        fillDetails(ApiUtil.jsonToList(response));
                    }
                }

                if (action.equals("getopsmain")) {
                    operations = ApiUtil.jsonToList(response);
                }


                if (action.equals("getreporttransfers")) {
                    showTransfers(ApiUtil.jsonToList(response));
                }

                if (action.equals("getreportmore")) {
                    showMoreStatement(ApiUtil.jsonToList(response));
                }

                // Client rows are copied key by key into LinkedHashMap so each row keeps the
                // reply's key order; a value that fails to read is skipped without dropping the
                // row.
                if (action.equals("getmeclients")) {
                    JSONArray myArray = response.getJSONArray("data");
                    ArrayList<LinkedHashMap<String, String>> clist = new ArrayList<LinkedHashMap<String, String>>();
                    for (int i = 0; i < myArray.length(); i++) {
                        JSONObject obj = myArray.getJSONObject(i);


                        LinkedHashMap<String, String> map = new LinkedHashMap<>();
                        Iterator keys = obj.keys();

                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                // Every value, numbers and nested objects included, is stored as
                                // its toString text.
                                map.put(key, obj.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }

                        clist.add(map);
                    }
                    fillClients(clist);
                }

                if (action.equals("getreportchart")) {
                    pieData = ApiUtil.jsonToList(response);
                    showPieChart();
                }
                if (action.equals("getreportchart1")) {
                    barData = ApiUtil.jsonToList(response);
                    showBarChart();
                }


            }
        } catch (Exception e) {
            // Any exception in the handlers above, including a bad amount in a renderer, lands
            // here and replaces the server's error text with the generic read-error message.
            errorMessage = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }

        // The loader is hidden after every reply, usable or not.
        loaderView.setVisibility(View.GONE);

        // errorView is only made visible here; loadReport is the one place that hides it again, so
        // an earlier error stays on screen across other requests.
        if (!errorMessage.equals("")) {
            errorView.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
        }

        if (!errorMessage.equals(""))
            Toast.makeText(this, "" + errorMessage, Toast.LENGTH_SHORT).show();

    }

    /**
     * Renders detail rows as a right-to-left HTML statement with date, description, two amount
     * columns and a running balance, then loads it into the existing webView; table() creates that
     * WebView before sending the request that leads here.
     */
    public void showStatement(ArrayList<HashMap<String, String>> data){
        HashMap<String, String> cInfo = ApiUtil.getClientInfo(this);
        String clName = cInfo.get("client_name");

        if(!childName.equals("")){
            clName = childName;
        }

        // The page head holds the logo, addressed through resourceUri, a heading with the escaped
        // client name, and the date range read from the two date views when the reply arrives.
        String html = "<style>\n" +
                "    table tr td {\n" +
                "        border: 1px solid #000;\n" +
                "        text-align: right;\n" +
                "        padding: 4px;\n" +
                "    }\n" +
                "    .trhead td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "</style>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "        <img src=\""+resourceUri(R.drawable.logo, "jpg")+"\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "<h2>        كشف حساب : "+escapeHtml(clName)+"</h2>\n" +
                "        <p>\n" +
                "من تأريخ: "+dateFromView.getText().toString()+"    ألى تأريخ: "+dateToView.getText().toString()+"        </p>\n" +
                "    </div>\n" +
                "\n" +
                "    <div>\n" +
                "        <table style=\"direction: rtl; width: 100%;\">\n" +
                "            <tr class=\"trhead\">\n" +
                "                <td>التاريخ</td>\n" +
                "                <td>البيان</td>\n" +
                "                <td>عليه</td>\n" +
                "                <td>له</td>\n" +
                "                <td>الرصيد</td>\n" +
                "            </tr>\n" +
                "\n" +
                "\n";


        // BigDecimal keeps money sums exact; an amount that is not numeric text makes its
        // constructor throw NumberFormatException, which onResponse catches.
        BigDecimal runningBalance = new BigDecimal("0");
        BigDecimal atehTotal = new BigDecimal("0");
        BigDecimal lohaTotal = new BigDecimal("0");
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.get(i);


            String tarikh = item.get("date").trim();
            String byan = item.get("payan");
            // A row whose date contains حتى is the carried-over balance: everything but digits,
            // dots and dashes is stripped from the date, and the description is replaced with the
            // opening-balance label.
            if (tarikh.contains("حتى")) {
                tarikh = tarikh.replaceAll("[^\\d.-]", "");
                byan = "رصيد سابق";
            }
            // ateh starts at zero and loha holds the row's balance; toto "1" moves the amount into
            // ateh. For example balance "500" with toto "1" gives ateh 500 and loha 0; with toto
            // "0" it gives ateh 0 and loha 500.
            String ateh = "0";
            String loha = item.get("balance");

            // Every row must carry toto, date, payan and balance; a missing toto or date throws
            // inside the loop.
            if (item.get("toto").equals("1")) {
                ateh = loha;
                loha = "0";
            }

            // Empty amounts become zero so the BigDecimal constructor below does not throw.
            if(ateh.equals("")){
                ateh = "0";
            }

            if(loha.equals("")){
                loha = "0";
            }

            atehTotal = atehTotal.add(new BigDecimal(ateh));
            lohaTotal = lohaTotal.add(new BigDecimal(loha));
            // The balance adds ateh and subtracts loha; rows (toto 1, 500) then (toto 0, 200) show
            // 500 and then 300.
            runningBalance = runningBalance.add(new BigDecimal(ateh)).subtract(new BigDecimal(loha));

            // Zeros are blanked only after summing, so an unused cell shows empty; only the exact
            // text "0" is blanked, so "0.00" still shows.
            if (ateh.equals("0")) {
                ateh = "";
            }
            if (loha.equals("0")) {
                loha = "";
            }
            // loha fills the third column and ateh the fourth, the same order as the totals row
            // below.
            html += "            <tr >\n" +
                    "                <td>"+escapeHtml(tarikh)+"</td>\n" +
                    "                <td>"+escapeHtml(byan)+"</td>\n" +
                    "                <td>"+loha+"</td>\n" +
                    "                <td>"+ateh+"</td>\n" +
                    "                <td>"+ApiUtil.formatAmount(runningBalance)+"</td>\n" +
                    "            </tr>\n";
        }

        // The last row repeats the final balance and spells it in Arabic words from its long
        // value, which drops any fraction: a balance of 300.75 is spelled as 300.
        html+=
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الاجمالي</td>\n" +
                "                <td>"+ApiUtil.formatAmount(lohaTotal)+"</td>\n" +
                "                <td>"+ApiUtil.formatAmount(atehTotal)+"</td>\n" +
                "                <td>"+ApiUtil.formatAmount(runningBalance)+"</td>\n" +
                "            </tr>\n" +
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الرصيد</td>\n" +
                "                <td colspan=\"3\">"+ApiUtil.formatAmount(runningBalance)+" "+
                NumberWords.toArabicWords(runningBalance.longValue())+"</td>\n" +
                "            </tr>\n" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>";


        // A wide viewport with overview mode fits the page to the screen width, with pinch zoom
        // but no on-screen zoom buttons.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        // Loaded with an empty base URL; the logo is found through the resource address that
        // resourceUri builds.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Builds a per-branch table from barData, one row per entry and one column per service total,
     * follows it with the chart from buildBarChartHtml, and shows the page in a new WebView that
     * replaces the container's content.
     */
    public void showBarChart() {

        // With no rows only a toast appears, and the container keeps what it showed before.
        if(barData != null && barData.size() > 0){
            HashMap<String, String> firstRow = barData.get(0);
            String appname = getResources().getString(R.string.app_name);
            String html = "";
            html += "<style>.mtable td {border: 1px solid #cecece; padding: 2px;} .mtable th {background: #cacaca;}</style>";
            html += "<div class='parent' style='margin:0 auto; width: 100%; text-align:center;'>";
            html += "<div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                    "        <img src=\""+resourceUri(R.drawable.logo, "jpg")+"\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                    "    </div>\n" ;
            html += "<h3>"+appname+"</h3>";
            html += "<strong>تسديدات الوكيل مع الفروع والنقاط</strong>";
            html += "<table class=\"col-md-12 table-bordered table-striped table-condensed cf mtable\" style=\"width: 100%;float: right; direction:rtl\">";
            html += "<thead class=\"cf\" >";
            html += "<tr class=\"mtablefn\">";
                        html += "    <th>الفرع</th>\n" +
                    "            <th>سبأفون </th>\n" +
                    "            <th>MTN</th>\n" +
                    "            <th>يمن موبايل</th>\n" +
                    "            <th>واي</th>\n" +
                    "            <th>جملة سبأفون</th>\n" +
                    "            <th>جملة MTN</th>\n" +
                    "            <th>جملة موبايل</th>\n" +
                    "            <th>الثابت</th>\n" +
                    "            <th>النت</th>\n" +
                    "            <th>الاجمالي</th>";
            html += "</tr>";
            html += "</thead>";
            html += "<tbody>";
            for(int i = 0; i < barData.size(); i++){
                HashMap<String, String> item = barData.get(i);
                html += "<tr>";
                // Each cell is HTML-escaped; a missing key prints the text null through
                // escapeHtml.
                html += "                <td data-title=\"الفرع\">"+escapeHtml(item.get("name"))+"</td>\n" +
                "                <td data-title=\"سبافون\">"+escapeHtml(item.get("saba"))+"</td>\n" +
                "                <td data-title=\"MTN\">"+escapeHtml(item.get("mtn"))+"</td>\n" +
                "                <td data-title=\"موبايل\">"+escapeHtml(item.get("mobile"))+"</td>\n" +
                "                <td data-title=\"واي\">"+escapeHtml(item.get("why"))+"</td>\n" +
                "                <td data-title=\"جملة سبافون\">"+escapeHtml(item.get("sabaj"))+"</td>\n" +
                "                <td data-title=\"جملة MTN\">"+escapeHtml(item.get("mtnj"))+"</td>\n" +
                "                <td data-title=\"جملة موبايل\">"+escapeHtml(item.get("mobilej"))+"</td>\n" +
                "                <td data-title=\"الثابت\">"+escapeHtml(item.get("line"))+"</td>\n" +
                "                <td data-title=\"النت\">"+escapeHtml(item.get("adsl"))+"</td>\n" +
                "\n" +
                "                <td data-title=\"الاجمالي\">"+escapeHtml(item.get("allsum"))+"</td>";
                html += "</tr>";
            }
            html += "</tbody>";
            html += "</table>";
            html += "</div>";

            html += buildBarChartHtml();

            // A fresh WebView replaces whatever the container held, and webView now points to it,
            // so pdf() prints this chart page.
            detailContainer.removeAllViews();

            webView = new WebView(this);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(false);
            WebSettings webSettings = webView.getSettings();
            // JavaScript must be on for the chart script in the page to draw.
            webSettings.setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            detailContainer.addView(webView);


            buildBarChartHtml();

        }else{
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Sends the search text as txtsearch; the reply comes back under getmeclients and goes to
     * fillClients. showClnts sends an empty text when the popup opens.
     */
    public void searchClients(String data){
        HashMap<String, String> params = new HashMap<>();
        params.put("txtsearch", data);

        String[] pair = ApiUtil.makePair("android/getMeClients", "POST");
        ServerTask serverTask = new ServerTask(this, params, null, null, "getmeclients");
        serverTask.resultListener = this;
        serverTask.execute(pair);
    }


    /**
     * Renders the services statement with the same page frame as showStatement, but with columns
     * date, sanad, two amounts and description, and with totals but no running balance; rows carry
     * amount rather than balance.
     */
    public void showMoreStatement(ArrayList<HashMap<String, String>> data){
        HashMap<String, String> cInfo = ApiUtil.getClientInfo(this);
        String clName = cInfo.get("client_name");

        if(!childName.equals("")){
            clName = childName;
        }

        String html = "<style>\n" +
                "    table tr td {\n" +
                "        border: 1px solid #000;\n" +
                "        text-align: right;\n" +
                "        padding: 4px;\n" +
                "    }\n" +
                "    .trhead td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "</style>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "        <img src=\""+resourceUri(R.drawable.logo, "jpg")+"\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "<h2>         كشف حساب الخدمات : "+escapeHtml(clName)+"</h2>\n" +
                "        <p>\n" +
                "من تأريخ: "+dateFromView.getText().toString()+"    ألى تأريخ: "+dateToView.getText().toString()+"        </p>\n" +
                "    </div>\n" +
                "\n" +
                "    <div>\n" +
                "        <table style=\"direction: rtl; width: 100%;\">\n" +
                "            <tr class=\"trhead\">\n" +
                "                <td>التاريخ</td>\n" +
                "                <td>السند</td>\n" +
                "                <td>عليه</td>\n" +
                "                <td>له</td>\n" +
                "                <td>البيان</td>\n" +
                "            </tr>\n" +
                "\n" +
                "\n";


        BigDecimal atehTotal = new BigDecimal("0");
        BigDecimal lohaTotal = new BigDecimal("0");
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.get(i);


            final String tarikh = item.get("date").trim();
            String amount = item.get("amount");
            String byan = item.get("payan");
            String sanad = item.get("sanad");
            String ateh = "0";
            // loha starts as the amount and toto "1" moves it to ateh; for example amount "250"
            // with toto "1" shows 250 in the fourth column and an empty third column.
            String loha = amount;

            if (item.get("toto").equals("1")) {
                ateh = loha;
                loha = "0";
            }

            if(ateh.equals("")){
                ateh = "0";
            }

            if(loha.equals("")){
                loha = "0";
            }

            // Only column totals are kept here; no balance is carried from row to row.
            atehTotal = atehTotal.add(new BigDecimal(ateh));
            lohaTotal = lohaTotal.add(new BigDecimal(loha));

            if (ateh.equals("0")) {
                ateh = "";
            }
            if (loha.equals("0")) {
                loha = "";
            }
            html += "            <tr >\n" +
                    "                <td>"+escapeHtml(tarikh)+"</td>\n" +
                    "                <td>"+escapeHtml(sanad)+"</td>\n" +
                    "                <td>"+loha+"</td>\n" +
                    "                <td>"+ateh+"</td>\n" +
                    "                <td>"+escapeHtml(byan)+"</td>\n" +
                    "            </tr>\n";
        }

        // The totals row leaves its last cell empty because this statement has no balance column.
        html+=
                "\n" +
                        "            <tr >\n" +
                        "                <td colspan=\"2\">الاجمالي</td>\n" +
                        "                <td>"+ApiUtil.formatAmount(lohaTotal)+"</td>\n" +
                        "                <td>"+ApiUtil.formatAmount(atehTotal)+"</td>\n" +
                        "                <td></td>\n" +
                        "            </tr>\n" +
                        "\n" +
                        "        </table>\n" +
                        "    </div>\n" +
                        "</div>";


        // The old content is dropped and a new WebView takes its place, so webView points at the
        // page pdf() will print.
        detailContainer.removeAllViews();

        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        detailContainer.addView(webView);
    }

    /**
     * Returns a block with a bar chart of each branch's allsum, labelled by name, or an empty
     * string after a toast when barData is empty.
     */
    public String buildBarChartHtml(){
        String html = "";

        if(barData != null && barData.size() > 0) {
            HashMap<String, String> firstRow = barData.get(0);

            html += "<div class='parent' style='margin:0 auto; width: 100%; text-align:center;zoom: 130%; margin-top:50px;'>";
            // The chart library and its data-label plugin are fetched from a remote address when
            // the page loads.
            html += "<script src=\"https://cdn.jsdelivr.net/npm/chart.js@2.8.0\"></script>";
            html += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/chartjs-plugin-datalabels@0.4.0/dist/chartjs-plugin-datalabels.min.js\"></script>";
            html += "<strong>رسم بياني لتسديدات الفروع والنقاط</strong>";
            html += "<canvas id=\"myChart1\" style='width:100%; height: 400px;'  height=\"400\"></canvas>";
            html += "<script>";
            html += "var ctx1 = document.getElementById('myChart1');";
            html += "    var data = {\n" +
                    "        datasets: [{\n" +
                    "            data: [";
            // Values go in as raw text, so each allsum must be numeric; rows with allsum 120 and
            // 80 give data: [120,80,], and the trailing comma is accepted in a JavaScript array
            // literal.
            for(int j = 0; j < barData.size(); j++){
                html+= barData.get(j).get("allsum") + ",";
            }
            html+= "]" +
                    "        }],\n" +
                    "\n" +
                    "        labels: [\n";

            for(int i = 0; i < barData.size(); i++){
              // Names pass through JSONObject.quote so quotes and backslashes still form a valid
              // string literal; a missing name becomes the text null through String.valueOf.
              html+= JSONObject.quote(String.valueOf(barData.get(i).get("name")))+",";
            }

            html+= "]\n" +
                    "    };";
            // The label formatter sums the dataset but returns the raw value, so each bar is
            // labelled with its own number.
            html+= "   var options1 = {\n" +
                    "        tooltips: {\n" +
                    "            enabled: false\n" +
                    "        },\n" +
                    "        plugins: {\n" +
                    "            datalabels: {\n" +
                    "                formatter: (value, ctx) => {\n" +
                    "                var sum = 0;\n" +
                    "    var dataArr = ctx.chart.data.datasets[0].data;\n" +
                    "    dataArr.map(data => {\n" +
                    "        sum += data;\n" +
                    "    });\n" +
                    "    return value;\n" +
                    "    },\n" +
                    "    color: '#fff',\n" +
                    "    }\n" +
                    "    }\n" +
                    "    };";
            html+= "    var myPieChart1 = new Chart(ctx1, {\n" +
                    "        type: 'bar',\n" +
                    "        data: data,\n" +
                    "        options: options1\n" +
                    "    });";


            html+= "</script>";
            html += "</div>";
        }else{
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }

        return html;
    }

    /**
     * Inflates the full-screen popup and keeps popupView, listLayout and popupWindow in fields;
     * showClnts adds to listLayout and fillClients reads it, so this must run before either of
     * them.
     */
    public void showPopup(final String title) {
        LayoutInflater inflater = getLayoutInflater();
        popupView = inflater.inflate(R.layout.layout_pop_window, null);
        listLayout = (LinearLayout) popupView.findViewById(R.id.linlist);
        TextView titleView = (TextView) popupView.findViewById(R.id.lintitle);
        titleView.setText(title);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        popupWindow = new PopupWindow(popupView, width, height, focusable);

        // show the popup window
        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

        Button btnclosepup = (Button) popupView.findViewById(R.id.btnclose);
        btnclosepup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Renders the transfers statement; its row and total logic matches showMoreStatement step for
     * step, and only the heading differs.
     */
    public void showTransfers(ArrayList<HashMap<String, String>> data) {
        HashMap<String, String> cInfo = ApiUtil.getClientInfo(this);
        String clName = cInfo.get("client_name");

        if(!childName.equals("")){
            clName = childName;
        }

        String html = "<style>\n" +
                "    table tr td {\n" +
                "        border: 1px solid #000;\n" +
                "        text-align: right;\n" +
                "        padding: 4px;\n" +
                "    }\n" +
                "    .trhead td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "</style>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "        <img src=\""+resourceUri(R.drawable.logo, "jpg")+"\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "<h2>         كشف حساب إرسال واستلام الحوالات : "+escapeHtml(clName)+"</h2>\n" +
                "        <p>\n" +
                "من تأريخ: "+dateFromView.getText().toString()+"    ألى تأريخ: "+dateToView.getText().toString()+"        </p>\n" +
                "    </div>\n" +
                "\n" +
                "    <div>\n" +
                "        <table style=\"direction: rtl; width: 100%;\">\n" +
                "            <tr class=\"trhead\">\n" +
                "                <td>التاريخ</td>\n" +
                "                <td>السند</td>\n" +
                "                <td>عليه</td>\n" +
                "                <td>له</td>\n" +
                "                <td>البيان</td>\n" +
                "            </tr>\n" +
                "\n" +
                "\n";


        BigDecimal atehTotal = new BigDecimal("0");
        BigDecimal lohaTotal = new BigDecimal("0");
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.get(i);


            final String tarikh = item.get("date").trim();
            String amount = item.get("amount");
            String byan = item.get("payan");
            String sanad = item.get("sanad");
            String ateh = "0";
            String loha = amount;

            // toto "1" moves the amount to the fourth column; any other toto leaves it in the
            // third, as in the other statements.
            if (item.get("toto").equals("1")) {
                ateh = loha;
                loha = "0";
            }

            if(ateh.equals("")){
                ateh = "0";
            }

            if(loha.equals("")){
                loha = "0";
            }

            // Totals are summed before zeros are blanked, so a row with both cells blank still
            // counts as zero.
            atehTotal = atehTotal.add(new BigDecimal(ateh));
            lohaTotal = lohaTotal.add(new BigDecimal(loha));

            if (ateh.equals("0")) {
                ateh = "";
            }
            if (loha.equals("0")) {
                loha = "";
            }
            html += "            <tr >\n" +
                    "                <td>"+escapeHtml(tarikh)+"</td>\n" +
                    "                <td>"+escapeHtml(sanad)+"</td>\n" +
                    "                <td>"+loha+"</td>\n" +
                    "                <td>"+ateh+"</td>\n" +
                    "                <td>"+escapeHtml(byan)+"</td>\n" +
                    "            </tr>\n";
        }

        html+=
                "\n" +
                        "            <tr >\n" +
                        "                <td colspan=\"2\">الاجمالي</td>\n" +
                        "                <td>"+ApiUtil.formatAmount(lohaTotal)+"</td>\n" +
                        "                <td>"+ApiUtil.formatAmount(atehTotal)+"</td>\n" +
                        "                <td></td>\n" +
                        "            </tr>\n" +
                        "\n" +
                        "        </table>\n" +
                        "    </div>\n" +
                        "</div>";


        detailContainer.removeAllViews();

        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        detailContainer.addView(webView);
    }

    /**
     * Draws two charts from the first pieData row only: a pie of each network's share as a
     * percentage, and a bar chart of the same six values.
     */
    public void showPieChart() {

        if(pieData != null && pieData.size() > 0){
            HashMap<String, String> firstRow = pieData.get(0);

            String html = "";
           html += "<div class='parent' style='margin:0 auto; width: 100%; text-align:center;'>";
           html += "<script src=\"https://cdn.jsdelivr.net/npm/chart.js@2.8.0\"></script>";
            html += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/chartjs-plugin-datalabels@0.4.0/dist/chartjs-plugin-datalabels.min.js\"></script>";
            html += "<strong>نسبة التسديدات حسب الشبكة</strong>";
            html += "<canvas id=\"myChart\" style='width:100%; height: 400px;' ></canvas>";
            html += "<canvas id=\"myChart1\" style='width:100%; height: 400px;'  height=\"400\"></canvas>";
            html += "<script>";
            html += "var ctx = document.getElementById('myChart');";
            html += "var ctx1 = document.getElementById('myChart1');";
            html += "    var data = {\n" +
                    "        datasets: [{\n" +
                    "            data: ["+firstRow.get("allmobile")+", "+firstRow.get("allsaba")+", "+firstRow.get("allmtn")+","+firstRow.get("allwhy")+","+firstRow.get("line")+","+firstRow.get("adsl")+"],\n" +
                    "            backgroundColor: [\n" +
                    "                '#b90549',\n" +
                    "                '#005098',\n" +
                    "                '#f8c600',\n" +
                    "                '#6e3aa0',\n" +
                    "                '#e87d10',\n" +
                    "                '#2f2f89'\n" +
                    "            ]\n" +
                    "        }],\n" +
                    "\n" +
                    "        //\n" +
                    "        labels: [\n" +
                    "            'يمن موبايل',\n" +
                    "            'سبأفون',\n" +
                    "            'MTN',\n" +
                    "            'واي',\n" +
                    "            'الهاتف الثابت',\n" +
                    "            'الانترنت الارضي'\n" +
                    "        ]\n" +
                    "    };";
            // The pie formatter divides each value by the dataset sum and keeps two decimals, so 1
            // out of 3 shows as 33.33%.
            html+="\n" +
                    "    var options = {\n" +
                    "        tooltips: {\n" +
                    "            enabled: false\n" +
                    "        },\n" +
                    "        plugins: {\n" +
                    "            datalabels: {\n" +
                    "                formatter: (value, ctx) => {\n" +
                    "                var sum = 0;\n" +
                    "    var dataArr = ctx.chart.data.datasets[0].data;\n" +
                    "    dataArr.map(data => {\n" +
                    "        sum += data;\n" +
                    "    });\n" +
                    "    var percentage = (value*100 / sum).toFixed(2)+\"%\";\n" +
                    "    return percentage;\n" +
                    "    },\n" +
                    "    color: '#fff',\n" +
                    "    }\n" +
                    "    }\n" +
                    "    };";

            html+= "   var options1 = {\n" +
                    "        tooltips: {\n" +
                    "            enabled: false\n" +
                    "        },\n" +
                    "        plugins: {\n" +
                    "            datalabels: {\n" +
                    "                formatter: (value, ctx) => {\n" +
                    "                var sum = 0;\n" +
                    "    var dataArr = ctx.chart.data.datasets[0].data;\n" +
                    "    dataArr.map(data => {\n" +
                    "        sum += data;\n" +
                    "    });\n" +
                    "    return value;\n" +
                    "    },\n" +
                    "    color: '#fff',\n" +
                    "    }\n" +
                    "    }\n" +
                    "    };";

            html+= "  var myPieChart = new Chart(ctx, {\n" +
                    "        type: 'pie',\n" +
                    "        data: data,\n" +
                    "        options: options\n" +
                    "    });";
            html+= "    var myPieChart1 = new Chart(ctx1, {\n" +
                    "        type: 'bar',\n" +
                    "        data: data,\n" +
                    "        options: options1\n" +
                    "    });";


            html+= "</script>";
            html += "</div>";
            detailContainer.removeAllViews();

            webView = new WebView(this);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Unlike the other pages, this one is loaded without the wide-viewport and zoom
            // settings.
            webView.setHorizontalScrollBarEnabled(false);
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            detailContainer.addView(webView);

        }else{
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    public void fillClients(ArrayList<LinkedHashMap<String, String>> clientsList) {
        // Each reply replaces the rows of the one before, so replies to quickly typed searches
        // do not pile up.
        int clistLen = listLayout.getChildCount();
        // remove from the end so that removals do not shift the remaining indexes
        for(int i = clistLen - 1; i >= 0; i--){
            View clientItem = listLayout.getChildAt(i);
            // Indexes 0 to 2 are kept; every row after them is removed.
            if(i > 2){
                listLayout.removeView(clientItem);
            }
        }

        if (clientsList != null && clientsList.size() > 0) {
            for (int i = 0; i < clientsList.size(); i++) {
                // The label joins client_id, name_f and name with slashes, for example 17/A/B, and
                // the same text becomes childName, so statement headings show the whole joined
                // label.
                final String label = clientsList.get(i).get("client_id")+"/"+clientsList.get(i).get("name_f")+"/"+clientsList.get(i).get("name");
                TextView tv = new TextView(this);
                tv.setText(label);
                tv.setBackgroundResource(R.drawable.border_bootom_blue);
                tv.setPadding(10, 25, 10, 25);
                final String clientId = clientsList.get(i).get("client_id");
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // childId and childName are set before clientField changes, so its text
                        // watcher sees non-empty text and keeps them.
                        childId = clientId;
                        childName = label;
                        clientField.setText(label);
                        popupWindow.dismiss();

                    }
                });
                listLayout.addView(tv);
            }
        } else {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches to the detail tab: reportType is cleared so report() and table() request detail
     * rows, the detail and chart layouts are shown, and this tab's button is disabled and
     * highlighted while the others are enabled.
     */
    public void detailReport(View view) {
        reportType = "";
        endLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        chartsLayout.setVisibility(View.VISIBLE);
        morePdfLayout.setVisibility(View.GONE);

        endButton.setEnabled(true);
        detailButton.setEnabled(false);

        transfersButton.setEnabled(true);
        moreButton.setEnabled(true);

        detailButton.setBackgroundColor(Color.parseColor("#a2bfca"));
        moreButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
        endButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
        transfersButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
    }

    /**
     * Requests the summary sums for the logged-in client and the optional childid; any earlier
     * error is hidden and the loader stays visible until onResponse hides it.
     */
    public void loadReport() {
        errorView.setVisibility(View.GONE);
        loaderView.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> clientInfo = ApiUtil.getClientInfo(this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("childid", childId);
        String[] pair = ApiUtil.makePair("android/getReport", "POST");
        ServerTask serverTask = new ServerTask(this, params, null, null, "getreport");
        serverTask.resultListener = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            serverTask.execute(pair);
        else
            serverTask.execute(pair);
    }


    /**
     * Switches to the end tab: the end layout replaces the detail layout, charts stay visible, and
     * reportType is cleared as in detailReport.
     */
    public void endReport(View view) {
        reportType = "";
        endLayout.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.GONE);
        chartsLayout.setVisibility(View.VISIBLE);
        morePdfLayout.setVisibility(View.GONE);

        endButton.setEnabled(false);
        detailButton.setEnabled(true);

        transfersButton.setEnabled(true);
        moreButton.setEnabled(true);

        endButton.setBackgroundColor(Color.parseColor("#a2bfca"));
        moreButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
        detailButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
        transfersButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
    }

    /**
     * Button handler that writes shownRows to a CSV file.
     */
    public void excel(View view) {
        exportExcel();
    }

    /**
     * Adds one native row with rtext on the right and the signed amount on the left. upIcon
     * prefixes "+"; any other status prefixes "-" unless the text already holds a dash anywhere,
     * so "300" becomes "-300" and "-300" stays as it is.
     */
    private void addRow(String rtext, String ltext, String status) {
        View v = getLayoutInflater().inflate(R.layout.item_report_detail, null);
        TextView rightText = (TextView) v.findViewById(R.id.txtrightreport);
        TextView leftText = (TextView) v.findViewById(R.id.txtleftreport);
        TextView iconText = (TextView) v.findViewById(R.id.txtsing);
        rightText.setText(rtext);
        if (status.equals(upIcon)) {
            ltext = "+" + ltext;
        } else {
            if (!ltext.contains("-")) {
                ltext = "-" + ltext;
            }
        }
        leftText.setText(ltext);
        iconText.setText(ApiUtil.getStringResource(this, status));
        // Up rows are blue and every other row is orange-red, for both the icon and the amount.
        if (status.equals(upIcon)) {
            iconText.setTextColor(Color.parseColor("#4f69f5"));
            leftText.setTextColor(Color.parseColor("#4f69f5"));
        } else {
            iconText.setTextColor(Color.parseColor("#f9430b"));
            leftText.setTextColor(Color.parseColor("#f9430b"));
        }
        iconText.setTextSize(12);
        iconText.setTypeface(iconFont);
        detailContainer.addView(v);
    }

    /**
     * Adds a date separator row above the group of movements that share that date.
     */
    private void addDateHeader(String date) {
        TextView dateText = new TextView(this);
        dateText.setText(date);
        dateText.setBackgroundResource(R.drawable.txtlines);
        dateText.setPadding(10, 25, 10, 25);
        detailContainer.addView(dateText);
    }

    /**
     * Rebuilds the container as a list grouped by date. A header is added whenever the trimmed
     * date differs from the previous row's, so rows must come sorted for each date to get one
     * header; dates A, A, B, A give headers A, B, A.
     */
    private void fillDetails(ArrayList<HashMap<String, String>> detailList) {
        if (detailList != null && detailList.size() > 0) {

            detailContainer.removeAllViews();

            // Rows go to the local table only when the first extra reply argument is "0", and the
            // helper is closed right after the write.
            if (responseArgs != null && responseArgs[0].equals("0")) {
                dbHelper.saveTable(dbHelper.reportDetailAction, detailList);
                dbHelper.close();
            }

            String lastDate = "";
            for (int i = 0; i < detailList.size(); i++) {
                String date = detailList.get(i).get("date").trim();
                if (!date.equals(lastDate)) {
                    addDateHeader(date);
                    lastDate = date;
                }
                String payan = detailList.get(i).get("payan");
                String balance = detailList.get(i).get("balance");
                // toto "1" marks money for the client and gets the up icon; any other value gets
                // the down icon.
                if (detailList.get(i).get("toto").equals("1")) {
                    addRow(payan, balance, upIcon);
                } else {
                    addRow(payan, balance, downIcon);
                }
            }

        } else {
            // An empty or null list only shows a toast; the container keeps its old rows because
            // the clear above is skipped.
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the container and requests transfer rows for the date range, sub-account and
     * tableMode; showTransfers draws the reply. The clear comes before the date check, so a
     * missing date leaves the area empty and sends nothing.
     */
    public void loadTransfers() {
        detailContainer.removeAllViews();
        String datefrom = dateFromView.getText().toString();
        String dateto = dateToView.getText().toString();

        if(datefrom.equals("") || dateto.equals("")){
            ApiUtil.showAlert(this, "", "من فضلك اختر التأريخ من والتأريخ الى");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("datefrom", datefrom);
        params.put("dateto", dateto);
        params.put("childid", childId);
        params.put("mtable", tableMode);

        String[] pair = ApiUtil.makePair("android/getReportTransfers", "POST");
        ServerTask serverTask = new ServerTask(this, params, null, null, "getreporttransfers");
        serverTask.resultListener = this;
        serverTask.execute(pair);

    }

    /**
     * Requests the services statement like loadTransfers, adding the checked operations as opids:
     * ids "3" and "7" send "3,7", and no selection sends an empty text.
     */
    public void loadMoreReport() {
        detailContainer.removeAllViews();
        String datefrom = dateFromView.getText().toString();
        String dateto = dateToView.getText().toString();

        if(datefrom.equals("") || dateto.equals("")){
            ApiUtil.showAlert(this, "", "من فضلك اختر التأريخ من والتأريخ الى");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("datefrom", datefrom);
        params.put("dateto", dateto);
        params.put("childid", childId);
        params.put("mtable", tableMode);
        params.put("opids", TextUtils.join(",", selectedOpIds));

        String[] pair = ApiUtil.makePair("android/getReportMore", "POST");
        ServerTask serverTask = new ServerTask(this, params, null, null, "getreportmore");
        serverTask.resultListener = this;
        serverTask.execute(pair);

    }

    /**
     * Asks for chart data with action "chart" and the date range as df and dt, with no check for
     * empty dates; the reply, tagged getreportchart, feeds showPieChart.
     */
    public void getChartData(View view){
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "chart");
        params.put("df", dateFromView.getText().toString());
        params.put("dt", dateToView.getText().toString());

        String[] pair = ApiUtil.makePair("android/getReportChart", "POST");
        ServerTask serverTask = new ServerTask(this, params, null, null, "getreportchart");
        serverTask.resultListener = this;
        serverTask.execute(pair);
    }

    /**
     * Same request as getChartData with action "chart1"; the reply, tagged getreportchart1, feeds
     * showBarChart.
     */
    public void getChartData1(View view){
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "chart1");
        params.put("df", dateFromView.getText().toString());
        params.put("dt", dateToView.getText().toString());

        String[] pair = ApiUtil.makePair("android/getReportChart", "POST");
        ServerTask serverTask = new ServerTask(this, params, null, null, "getreportchart1");
        serverTask.resultListener = this;
        serverTask.execute(pair);
    }

    /**
     * Button handler for the summary sums.
     */
    public void getReport(View view) {
        loadReport();
    }

    /**
     * Requests detail rows for the client, date range, childid and tableMode with isreport and
     * isserver both "1"; the reply is tagged reportdetail. An empty date shows an alert and
     * returns before anything is sent.
     */
    public void loadReportDetail() {
        HashMap<String, String> params = new HashMap<>();
        String datefrom = dateFromView.getText().toString();
        String dateto = dateToView.getText().toString();

        if(datefrom.equals("") || dateto.equals("")){
            ApiUtil.showAlert(this, "", "من فضلك اختر التأريخ من والتأريخ الى");
            return;
        }
        HashMap<String, String> clientInfo = ApiUtil.getClientInfo(this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("datefrom", datefrom);
        params.put("dateto", dateto);
        params.put("isreport", "1");
        params.put("isserver", "1");
        params.put("childid", childId);
        params.put("mtable", tableMode);
        String[] pair = ApiUtil.makePair("android/getReportDetail", "POST");
        ServerTask serverTask = new ServerTask(this, params, null, null, "reportdetail");
        serverTask.resultListener = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            serverTask.execute(pair);
        else
            serverTask.execute(pair);
    }

    /**
     * Switches to the services tab: charts are hidden and the export layout and select-operations
     * button are shown. reportType is cleared, so report() still loads detail rows; the services
     * statement comes from the dialog's bottom button through loadMoreReport.
     */
    public void mmore(View v) {
        reportType = "";
        endLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        chartsLayout.setVisibility(View.GONE);
        morePdfLayout.setVisibility(View.VISIBLE);
        selectOpsButton.setVisibility(View.VISIBLE);

        endButton.setEnabled(true);
        detailButton.setEnabled(true);
        transfersButton.setEnabled(true);
        moreButton.setEnabled(false);

        moreButton.setBackgroundColor(Color.parseColor("#a2bfca"));
        transfersButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
        endButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
        detailButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
    }

    /**
     * Builds a new dialog on each call with one checkbox per loaded operation, checked when its id
     * is already in selectedOpIds; the bottom button closes the dialog and requests the services
     * statement with the current selection.
     */
    public void openDialog(View v){
        opsDialog = new Dialog(this);
        opsDialog.setContentView(R.layout.layout_sel_ops_report);
        opsLayout = (LinearLayout)opsDialog.findViewById(R.id.linops);
        Button btnBottom = (Button) opsDialog.findViewById(R.id.btnbottom);
        btnBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opsDialog.cancel();
                loadMoreReport();
            }
        });
        if(operations != null && operations.size() > 0){
            for(int i=0; i < operations.size(); i++){
                View itemView = getLayoutInflater().inflate(R.layout.item_sel_ops_report, null);
                CheckBox chkbox = (CheckBox) itemView.findViewById(R.id.chkbox);
                chkbox.setText(operations.get(i).get("operation_name"));
                // Each checkbox carries its operation id as a tag, and the click listener below
                // closes over the same id.
                chkbox.setTag(operations.get(i).get("operation_id"));

                opsLayout.addView(itemView);

                final String opId = operations.get(i).get("operation_id");
                if(selectedOpIds.contains(opId)){
                    chkbox.setChecked(true);
                }

                View.OnClickListener checkListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checking appends the id and unchecking removes its first occurrence; the
                        // list outlives the dialog, so the next opening shows the same boxes
                        // checked.
                        if(v instanceof CheckBox){
                            if(((CheckBox)v).isChecked()){
                                selectedOpIds.add(opId);
                            }else{
                                selectedOpIds.remove(opId);
                            }
                        }
                    }
                };
                chkbox.setOnClickListener(checkListener);
            }
        }

        opsDialog.setTitle("حدد الخدمات");
        opsDialog.show();
    }

    /**
     * Prints the page now in webView through the system print dialog, where saving as PDF is one
     * of the choices.
     */
    public void pdf(View v) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            printView(webView);
        }
    }

    /**
     * The job is named after the app; a null PrintManager skips printing, and any exception is
     * only logged.
     */
    @SuppressLint("NewApi")
    private void printView(WebView view) {
        try {
            PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter();
            String jobName = getString(R.string.app_name) + " تصدير";
            if (printManager != null)
                printManager.print(jobName, printAdapter, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Escapes HTML-special characters with TextUtils.htmlEncode, so a<b becomes a&lt;b; null
     * becomes the four letters null, so a missing field shows as text rather than throwing.
     */
    private static String escapeHtml(String text) {
        return text == null ? "null" : TextUtils.htmlEncode(text);
    }

    /**
     * Builds a file address for a resource that WebView can load. getResourceName gives
     * package:type/entry; the first substring cuts at the slash and the second keeps what follows
     * the colon, leaving the package. For pkg:drawable/logo and ext jpg the result ends in
     * /android_res/pkg/logo.jpg.
     */
    protected String resourceUri(int resId, String ext) {
        Resources resources = getResources();
        String resPackage = resources.getResourceName(resId);
        resPackage = resPackage.substring(0, resPackage.indexOf("/"));
        resPackage = resPackage.substring(resPackage.indexOf(":")+1);
        StringBuilder builder = new StringBuilder();
        builder.append( ContentResolver.SCHEME_FILE );
        builder.append( "://" );
        builder.append( "/android_res/" );
        builder.append( resPackage );
        builder.append("/");
        builder.append( getResources().getResourceEntryName( resId ));
        builder.append(".");
        builder.append(ext);
        return builder.toString();
    }

    /**
     * Saves the statement last shown as a CSV file (UTF-8 with a byte-order mark, so a spreadsheet
     * shows the Arabic text) in the app's files folder, and tells the user where it is.
     */
    public void exportExcel() {
        // With nothing shown yet, or an empty reply, only a toast appears and no file is written.
        if (shownRows == null || shownRows.size() == 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        // The byte-order mark is the first character of the text, ahead of the four column
        // headings.
        StringBuilder csv = new StringBuilder("\uFEFFالتاريخ,البيان,عليه,له\n");
        for (HashMap<String, String> item : shownRows) {
            // Services and transfer rows carry amount and detail rows carry balance, so amount is
            // used when present. toto "1" puts it in the last column and any other value in the
            // third: amount 500 with toto "1" gives "date","payan",,"500".
            String amount = csvCell(item.containsKey("amount") ? item.get("amount") : item.get("balance"));
            boolean forClient = "1".equals(item.get("toto"));
            csv.append(csvCell(item.get("date"))).append(",").append(csvCell(item.get("payan"))).append(",")
                    .append(forClient ? "" : amount).append(",").append(forClient ? amount : "").append("\n");
        }
        // The name is built from the date texts, so exporting the same range again replaces the
        // earlier file.
        File file = new File(getExternalFilesDir(null), "report_" + dateFromView.getText() + "_" + dateToView.getText() + ".csv");
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(csv.toString().getBytes("UTF-8"));
            out.close();
            ApiUtil.showAlert(this, "تصدير Excel", "تم حفظ الملف في: " + file.getAbsolutePath());
        } catch (IOException e) {
            Toast.makeText(this, "تعذر حفظ الملف", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Quotes every cell and doubles inner quotes as CSV expects: say "hi" becomes "say ""hi""",
     * and null becomes an empty quoted cell.
     */
    private static String csvCell(String text) {
        return "\"" + (text == null ? "" : text.replace("\"", "\"\"")) + "\"";
    }

    /**
     * Requests the detail rows again and reloads the operations list with isserver "1".
     */
    public void refreshMyData() {
        loadState = "1";
        loadReportDetail();
        loadState = "1";
        loadOperations("1");
    }

    /**
     * In the transfers tab this loads transfers with the current tableMode; in any other tab it
     * resets tableMode so the detail reply is drawn as native rows.
     */
    public void report(View v){
        if(reportType.equals("transfers")){
            loadTransfers();
        }else{
            tableMode = "";
            detailContainer.removeAllViews();
            loadReportDetail();
        }
    }

    /**
     * Opens a date picker at today and writes the choice into the tapped view as yyyy-MM-dd, so it
     * must be bound to a TextView.
     */
    public void selectDate(View v) {
        final TextView dateView = (TextView) v;
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's months start at 0, hence the +1; values below 10 get a leading
                // zero, so month index 2 and day 5 become "03" and "05".
                monthOfYear += 1;
                String smonth = monthOfYear + "";
                String sday = dayOfMonth + "";
                if (monthOfYear < 10) {
                    smonth = "0" + monthOfYear;
                }
                if (dayOfMonth < 10) {
                    sday = "0" + dayOfMonth;
                }
                dateView.setText(year + "-" + smonth + "-" + sday);
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Opens the popup, adds a search field to its list and sends a search on every text change;
     * fillClients clears older rows, so the list shows the last reply to arrive. An empty search
     * goes out at once to fill the list.
     */
    public void showClnts(View v){
        showPopup("النقاط والفروع");
        searchField = new EditText(this);
        searchField.setPadding(50, 50, 50, 50);
        searchField.setHint("بحث في الاسم/ الاسم التجاري/ الموبايل");
        listLayout.addView(searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchText = searchField.getText().toString();
                searchClients(searchText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchClients("");
    }

    /**
     * In the transfers tab this behaves like report(); otherwise it sets tableMode to "table" and
     * puts a fresh WebView in the container before the request, because showStatement draws into
     * the existing webView rather than creating one.
     */
    public void table(View v) {
        if(reportType.equals("transfers")){
            loadTransfers();
        }else{
            tableMode = "table";
            detailContainer.removeAllViews();
            webView = new WebView(this);
            detailContainer.addView(webView);

            loadReportDetail();
        }
    }

    /**
     * Switches to the transfers tab: reportType makes report() and table() load transfers, and the
     * charts and the select-operations button are hidden.
     */
    public void transfers(View v) {
        reportType = "transfers";
        endLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        chartsLayout.setVisibility(View.GONE);
        morePdfLayout.setVisibility(View.VISIBLE);
        selectOpsButton.setVisibility(View.GONE);

        endButton.setEnabled(true);
        detailButton.setEnabled(true);
        transfersButton.setEnabled(false);
        moreButton.setEnabled(true);

        transfersButton.setBackgroundColor(Color.parseColor("#a2bfca"));
        moreButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
        endButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
        detailButton.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackMain));
    }
}
