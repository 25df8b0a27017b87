/*
 * Runs a SIM management screen with three tabs: adding SIMs, a summary table (the bagat tab) and a
 * checkable list of numbers (the argam tab). User actions build a POST map and hand it to a
 * ServerTask along with a tag. Every reply comes back through onResponse, which parses the JSON
 * and uses the tag to pick which list to fill and which table or popup list to redraw. The client
 * id in childIdg and the status filter in statusFlag are shared state sent with list loads, so
 * changing either and then calling loadArgam refreshes the numbers list. initViews must run before
 * any handler, because all view fields are set there.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.DbHelper;
import velnovia.gharasimobile.adapter.ServerTask;
import velnovia.gharasimobile.adapter.ResponseListener;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimActivity extends AppCompatActivity implements ResponseListener {
    private Button addTab, bagatTab, argamTab;
    private LinearLayout addLayout, bagatLayout, argamLayout;
    private CheckBox checkYes, checkNo;
    private EditText fieldClient, txtSim, frmNum, toNum, simPrice, txtSearch,
            childID;
    private TextView txtRes;
    private LinearLayout argamListLayout, linClnts;
    /**
     * These hold the last parsed rows; when either is null or empty, opening its tab fetches it
     * again.
     */
    private ArrayList<HashMap<String, String>> bagatList, argamList;
    private PopupWindow clientsPopUp;
    private DbHelper dbHelper;
    private View popupView;
    private String[] responseArgs;
    /**
     * currentTab holds the tag of the last tapped tab button. childIdg is the client id picked
     * from the popup, empty when none is picked. statusFlag is the status sent with number loads:
     * "0" while checkNo is ticked, "1" while checkYes is, and empty otherwise.
     */
    private String currentTab = "", byFlag = "0", childIdg = "",
            statusFlag = "";

    /**
     * Binds the layout's views into the fields and attaches the watchers, so it must run after
     * setContentView; changetab later toggles the tab buttons and layouts set here.
     */
    public void initViews() {
        dbHelper = new DbHelper(this);
        bagatTab = (Button) findViewById(R.id.btnbagat);
        argamTab = (Button) findViewById(R.id.btnargam);
        addTab = (Button) findViewById(R.id.btnadd);
        addLayout = (LinearLayout) findViewById(R.id.linadd);
        bagatLayout = (LinearLayout) findViewById(R.id.linbagat);
        argamLayout = (LinearLayout) findViewById(R.id.linargam);
        childID = (EditText) findViewById(R.id.childid);
        frmNum = (EditText) findViewById(R.id.frmnum);
        toNum = (EditText) findViewById(R.id.tonum);
        txtSim = (EditText) findViewById(R.id.txtsim);
        txtRes = (TextView) findViewById(R.id.txtres);
        simPrice = (EditText) findViewById(R.id.simprice);
        argamListLayout = (LinearLayout) findViewById(R.id.linargamlist);
        checkNo = (CheckBox) findViewById(R.id.checkn);
        checkYes = (CheckBox) findViewById(R.id.checky);
        // Editing either end of the range recomputes the count at once, so txtRes tracks the
        // current from-to range.
        frmNum.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	updateCount();
            }
        });
        toNum.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	updateCount();
            }
        });
        txtSim.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Counts comma-separated entries across all lines; "a,b\nc" gives 2 + 1 = 3.
            	// String.split drops trailing empty pieces, so "a,b," counts 2, while an empty
            	// piece between commas, as in "a,,b", still counts. When the text is empty, txtRes
            	// is left as it was.
            	String text = txtSim.getText().toString();
        		if(!text.equals("")){
            		String[] lines = text.split("\n");
            		int entryCount = 0;
            		for(String line:lines){
            			for(String entry:line.split(",")){
            				entryCount++;
            			}
            		}
            		txtRes.setText("العدد: "+entryCount);
            	}
            }
        });
        fieldClient = (EditText) findViewById(R.id.fieldclnts);
        fieldClient.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Clearing the client field drops the selected client id, so later loads and
            	// deletes send an empty childid.
            	if(fieldClient.getText().toString().equals("")){
            	    childIdg = "";
            	}
            }
        });
    }
    
    /**
     * Each call inflates a fresh popup and re-points linClnts at its list container, so rows added
     * afterwards land in the popup now showing.
     */
    public void showPopup(String title){
        popupView = getLayoutInflater().inflate(R.layout.layout_pop_window, null);
        linClnts = (LinearLayout) popupView.findViewById(R.id.linlist);
        TextView txtTitle = (TextView)popupView.findViewById(R.id.lintitle);
        txtTitle.setText(title);
        // MATCH_PARENT for both sizes makes the popup cover the screen. Passing
        // true makes it focusable so the search field can take input.
        clientsPopUp = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,  true);
        // Anchored to the activity's content view, centred with no offset.
        clientsPopUp.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        Button closeButton = (Button) popupView.findViewById(R.id.btnclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            clientsPopUp.dismiss();
          }
        });
    }

    @Override
    public void onResponse(String result, String tag, String... args) {
        responseArgs = args;
        String errorNet = "";
        String success="";
        try {
            JSONObject resultObj = new JSONObject(result);

            success = resultObj.getString("success");
            errorNet = resultObj.getString("error");
            
            if (!success.equals("") && errorNet.equals("")) {
            	if (tag.equals("getsimbagat")) {
            	    bagatList = ApiUtil.jsonToList(resultObj);
            	    showBagatTable();
            	}
            	if (tag.equals("getsimargam")) {
            	    argamList = ApiUtil.jsonToList(resultObj);
            	    showArgamTable();
            	}
            	 // After a delete, the server's success text is shown and the numbers list is
            	 // fetched again, so removed rows disappear.
            	 if (tag.equals("delsimnums")) {
           	        ApiUtil.showAlert(this, "", success);
           	        loadArgam();
          	    }
            	if(tag.equals("getmeclients")){
 	                // Each client object is copied key by key into a LinkedHashMap of strings so
 	                // showClientList can read client_id, name_f and name; the inner catch skips a
 	                // key whose value cannot be read.
 	                JSONArray meClients = resultObj.getJSONArray("data");
    	            ArrayList< LinkedHashMap<String, String>> clientsArray= new ArrayList<LinkedHashMap<String, String>>();
    	            for (int j = 0; j < meClients.length(); j++){
    		            JSONObject mclObj = meClients.getJSONObject(j);
    		
    		            LinkedHashMap<String, String> meClientItem = new LinkedHashMap<String, String>();
    		            Iterator mclItr = mclObj.keys();
    		            while(mclItr.hasNext()){
    			            String key = (String) mclItr.next();
    			            try{
    			            	meClientItem.put(key, mclObj.get(key).toString());
    			            }catch(JSONException e){}
    		            }
    		            clientsArray.add(meClientItem);
    	            }
    	            showClientList(clientsArray);
     	        }
            }
        } catch (Exception e) {
            errorNet = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        if (!errorNet.equals("")) {
            Toast.makeText(this, errorNet + "", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Each reply's rows replace the earlier ones under the popup's first three children, so
     * replies to quickly typed searches do not pile up.
     */
    public void showClientList(ArrayList<LinkedHashMap<String, String>> clientsArray){
	    // Drop earlier results, keeping the popup's first three children
	    int cCount = linClnts.getChildCount();
	    // Removing from the end first means a removal never shifts the indexes still to be
	    // visited.
	    for (int i = cCount - 1; i >= 0; i--) {
		    View child = linClnts.getChildAt(i);
		    if (i > 2) {
			    linClnts.removeView(child);
		    }
	    }
	    // A null or empty array adds no rows beyond the kept children and only shows a no-data
	    // toast.
	    if(clientsArray != null && clientsArray.size()>0){
		    for(int j=0; j<clientsArray.size(); j++){
			    TextView linTV = new TextView(this);
			    
			    // Each row reads as client_id/name_f/name, for example "12/A/B"; label and
			    // clientId are final so that each click handler sees its own row's values.
			    final String label = clientsArray.get(j).get("client_id")+"/"+
		    		clientsArray.get(j).get("name_f") + "/" + 
		    		clientsArray.get(j).get("name");
			    
			    linTV.setText(label);
			    final String clientId=clientsArray.get(j).get("client_id");
			    linTV.setBackgroundResource(R.drawable.border_bootom_blue);
			    linTV.setPadding(10,25,10,25);
			    linTV.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
				        // Picking a row stores the client id, shows its label in the field, closes
				        // the popup and reloads the numbers list for that client. Setting the
				        // field text fires its watcher, which leaves childIdg alone because the
				        // label is non-empty.
				        childIdg=clientId;
				        fieldClient.setText(label);
				        clientsPopUp.dismiss();
				        loadArgam();
			        }
	            });
			    linClnts.addView(linTV);
		    }
	    }else{
		    Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
	    }
    }
    
    /**
     * Input is rejected only when the pasted list and both range ends are all empty, so a list, a
     * range or both may be sent; the price is always required. The child id here comes from the
     * childid field on the add tab, not from childIdg, and the reply returns tagged addsim.
     */
    public void addSim(View aview){
    	String frmS = frmNum.getText().toString();
	    String toS = toNum.getText().toString();
	    String simPA = simPrice.getText().toString();
	    String txtSimS = txtSim.getText().toString();
	    String childIDA = childID.getText().toString();
	    if(txtSimS.equals("")&&frmS.equals("")&&toS.equals("")){
		    ApiUtil.showAlert(this, "", "البيانات المطلوبة غير صحيحة");
	    }else if(simPA.equals("")){
	    	ApiUtil.showAlert(this, "", "سعر الشريحة مطلوب");
	    }else {
		    HashMap<String, String> postData = new HashMap<String, String>();
		    postData.put("frmsim",frmS);
		    postData.put("tosim",toS);
		    postData.put("txtsim",txtSimS);
		    postData.put("childid",childIDA);
		    postData.put("simprice",simPA);
		    String[] taskParam = ApiUtil.makePair("android/addSim", "POST");
		    ServerTask task = new ServerTask(this, postData, null, null, "addsim");
		    task.resultListener=this;
		    task.execute(taskParam);
	    }
    }
    
    /**
     * Counts the inclusive range as to - from + 1, using BigDecimal so long SIM numbers beyond the
     * long range still subtract exactly; 700000100 to 700000109 gives 10. If either field is
     * empty, txtRes is cleared.
     */
    public void updateCount(){
    	String fs = frmNum.getText().toString();
	    String ts = toNum.getText().toString();
	    
	    if(!fs.equals("") && !ts.equals("")){
	    	BigDecimal frm = new BigDecimal(fs);
	        BigDecimal to = new BigDecimal(ts);
	        BigDecimal dif = to.subtract(frm).add(new BigDecimal("1"));
	        
		    txtRes.setText("العدد: "+dif);
		}else{
		    txtRes.setText("");
		}
    }

    /**
     * Called on each keystroke in the popup search box and once with an empty string when the
     * popup opens; each reply redraws the list.
     */
    public void searchClients(String txt_search) {
	    HashMap<String, String> postData = new HashMap<String, String>();
	    postData.put("txtsearch", txt_search);
	    String[] taskParam = ApiUtil.makePair(
	    "android/getMeClients", "POST");
	    ServerTask task = new ServerTask(this, postData,null,null, "getmeclients");
	    task.resultListener=this;
	    task.execute(taskParam);
    }

    /**
     * Sends the selected client id, which is empty when no client is picked.
     */
    public void loadBagat() {
        HashMap<String, String> postData = new HashMap<String, String>();
	    postData.put("childid", childIdg);
	    String[] taskParam = ApiUtil.makePair(
	            "android/getSimBagat", "POST");
	    ServerTask task = new ServerTask(this, postData,null,null, "getsimbagat");
	    task.resultListener=this;
	    task.execute(taskParam);
    }
    
    /**
     * Resets all three tab buttons and hides all three layouts before showing the one named by the
     * tapped button's tag ("add", "argam" or "bagat"), so at most one is visible. A list is
     * fetched only when it is not yet loaded or is empty, so returning to a tab keeps its earlier
     * data until a filter or client change reloads it.
     */
    public void changetab(View aview){
    	addTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
    	argamTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
    	bagatTab.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
    	addLayout.setVisibility(View.GONE);
    	bagatLayout.setVisibility(View.GONE);
    	argamLayout.setVisibility(View.GONE);
    	Button btn = (Button)aview;
    	currentTab=btn.getTag().toString();
    	btn.setBackgroundColor(Color.parseColor("#a2bfca"));
    	if(currentTab.equals("add")){
    		addLayout.setVisibility(View.VISIBLE);
    	}else if(currentTab.equals("argam")){
    		argamLayout.setVisibility(View.VISIBLE);
    		if(argamList==null || argamList.size()<=0){
    		    loadArgam();
    		}
    	}else if(currentTab.equals("bagat")){
    		bagatLayout.setVisibility(View.VISIBLE);
    		if(bagatList==null || bagatList.size()<=0){
    			loadBagat();
    		}
    	}
    }
    
    /**
     * Sets every CheckBox among the views that ApiUtil.getAllViews returns for the numbers list to
     * match the master box, ready for delSims.
     */
    public void checkAllChks(View aview){
        CheckBox chk = (CheckBox)aview;
	    ArrayList<View> cList = ApiUtil.getAllViews(argamListLayout);
        if(chk.isChecked()){
	        for(View child : cList){
		        if(child instanceof CheckBox){
		        	CheckBox childChk = (CheckBox)child;
			        childChk.setChecked(true);
		        }
	        }
        }else{
        	for(View child : cList){
		        if(child instanceof CheckBox){
		        	CheckBox childChk = (CheckBox)child;
			        childChk.setChecked(false);
		        }
	        }
        }
    }
    
    /**
     * checkNo and checkYes act as exclusive filters: ticking one clears the other, sets statusFlag
     * and reloads. Unticking does not reload; it only clears statusFlag when the other box is also
     * off, so the next load goes out unfiltered.
     */
    public void checkAllChksn(View aview){
    	CheckBox chk = (CheckBox)aview;
    	if(chk.isChecked()){
    	    statusFlag="0";
    	    checkYes.setChecked(false);
    	    loadArgam();
    	}else{
    		if(!checkYes.isChecked()){
        	    statusFlag="";
        	}
    	}
    }
    
    /**
     * Same rule as checkAllChksn, with statusFlag "1" and checkNo as the box that gets cleared.
     */
    public void checkAllChksy(View aview){
    	CheckBox chk = (CheckBox)aview;
    	if(chk.isChecked()){
    		statusFlag="1";
    		checkNo.setChecked(false);
    		loadArgam();
    	}else{
            if(!checkNo.isChecked()){
            	statusFlag="";
        	}
    	}
    }
    
    /**
     * Both current filters go with every load, even when they are empty.
     */
    public void loadArgam() {
        HashMap<String, String> postData = new HashMap<String, String>();
	    postData.put("childid", childIdg);
	    postData.put("status", statusFlag);
	    String[] taskParam = ApiUtil.makePair(
	    "android/getSimArgam", "POST");
	    ServerTask task = new ServerTask(this, postData,null,null, "getsimargam");
	    task.resultListener=this;
	    task.execute(taskParam);
    }
    
    /**
     * Collects the tag of each ticked CheckBox, which showArgamTable set to that row's simlist_id,
     * and joins them with commas, so ids 5 and 9 become "5,9". When none is ticked, nothing is
     * sent and an alert is shown instead.
     */
    public void delSims(View aview){
	    ArrayList<View> cList = ApiUtil.getAllViews(argamListLayout);
	    ArrayList<String> mobArray = new ArrayList<String>();
	    for(View child : cList){
		    if(child instanceof CheckBox){
		    	CheckBox childChk = (CheckBox)child;
		    	if(childChk.isChecked()){
			        mobArray.add(child.getTag().toString());
		    	}
		    }
	    }
	    if (mobArray.size() > 0) {
	    	HashMap<String, String> postData = new HashMap<String, String>();
	        postData.put("nums", TextUtils.join(",", mobArray));
	        postData.put("act", "delsimnums");
	        postData.put("childid", childIdg);
		    String[] taskParam = ApiUtil.makePair("android/mngrClient", "POST");
		    ServerTask task = new ServerTask(this, postData,null,null, "delsimnums");
		    task.resultListener=this;
		    task.execute(taskParam);
	    } else {
	        ApiUtil.showAlert(this, "", "قم بتحديد الارقام التي تريد حذفها");
	    }
    }

    /**
     * Clears the layout first so each reply replaces the previous table. Each row shows name,
     * quantity and summed price from bagatList, and the shared params give every cell weight 1 so
     * leftover row width is split evenly. An empty or missing list only shows a toast, which
     * leaves the tab blank.
     */
    public void showBagatTable() {
    	bagatLayout.removeAllViews();
        TableLayout table = new TableLayout(this);
        table.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        // Right-to-left direction puts the first added cell at the right edge.
        table.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        if(bagatList==null || bagatList.size()<=0){
        	Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }else {
	        for (int i = 0; i < bagatList.size(); i++) {
	        	HashMap<String, String> item = bagatList.get(i);
		        TableRow postRow = new TableRow(this); // Create a new row
		        postRow.setLayoutParams(new TableLayout.LayoutParams(
		        TableLayout.LayoutParams.MATCH_PARENT,
		        TableLayout.LayoutParams.WRAP_CONTENT)); // TableRow params
		        TextView name = new TextView(this);
			    name.setText(item.get("name"));
		
		        TextView sims = new TextView(this);
		        sims.setText("العدد: " + item.get("simtbl_qty"));
		
		        TextView sum = new TextView(this);
		        sum.setText(item.get("simtbl_sumprice") + "YER");
		        sum.setLayoutParams(params);
		        sims.setLayoutParams(params);
		        name.setLayoutParams(params);
		        postRow.addView(name);
		        postRow.addView(sims);
		        postRow.addView(sum);
		        table.addView(postRow);
	        }
	        bagatLayout.addView(table);
        }
    }
    
    /**
     * Each row starts with a CheckBox tagged with simlist_id, the value delSims later collects,
     * followed by name, number and status. Clearing first replaces any earlier table.
     */
    public void showArgamTable() {
    	argamListLayout.removeAllViews();
        TableLayout table = new TableLayout(this);
        table.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        table.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        if (argamList==null || argamList.size()<=0){
        	Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        } else {
	        for (int i = 0; i < argamList.size(); i++) {
		        HashMap<String, String> item = argamList.get(i);
		        TableRow postRow = new TableRow(this); // Create a new row
		        postRow.setLayoutParams(new TableLayout.LayoutParams(
		        TableLayout.LayoutParams.MATCH_PARENT,
		        TableLayout.LayoutParams.WRAP_CONTENT)); // TableRow params
		
		        CheckBox vchk = new CheckBox(this);
		        vchk.setTag(item.get("simlist_id"));
		        postRow.addView(vchk);
		
		        TextView name = new TextView(this);
		        name.setText(item.get("name"));
		
		        TextView status = new TextView(this);
		        // The first label is shown only when simlist_active is exactly "1"; any other
		        // value gets the second. A row without that key throws here, and since this runs
		        // inside onResponse, its catch reports it as a read error.
		        status.setText(item.get("simlist_active").equals("1") ? "تم البيع"
		        : "لم يبتاع");
		        status.setLayoutParams(params);
		
		        TextView simNum = new TextView(this);
		        simNum.setText(item.get("simlist_number"));
		        
		        simNum.setLayoutParams(params);
		        name.setLayoutParams(params);
		        postRow.addView(name);
		        postRow.addView(simNum);
		        postRow.addView(status);
		        table.addView(postRow);
	        }
	        argamListLayout.addView(table);
        }
    }

    /**
     * Hides the action bar, binds the views, then simulates a tap on the bagat tab button so the
     * screen opens on that tab.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim);
        getSupportActionBar().hide();
        initViews();
        bagatTab.performClick();
    }
	
	/**
	 * Opens the client popup, adds a search box as its next child and lists clients for an empty
	 * search.
	 */
	public void showClnts(View aview) {
        showPopup("النقاط والفروع");
        // The search box is added as a popup child, which showClientList keeps when it clears old
        // results.
        txtSearch = new EditText(this);
        txtSearch.setPadding(50,50,50,50);
        txtSearch.setHint("بحث في الاسم/ الاسم التجاري/ الموبايل");
        linClnts.addView(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
					searchClients(txtSearch.getText().toString());
            }
        });
        searchClients("");
    }
}
