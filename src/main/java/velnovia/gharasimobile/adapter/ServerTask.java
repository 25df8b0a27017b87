/*
 * Runs one server or cache request on a background thread and then pushes the result into
 * whichever screen started it. The caller builds a ServerTask with a parameter map, optional
 * upload files, an optional button and an action key. onPreExecute shows a loader and sets
 * per-screen views. doInBackground hands off to fetchData, which either answers from the DbHelper
 * cache or posts to the server through sendRequest. onPostExecute hands the String result to
 * handleResult, which routes it by the context's simple class name and by action, either to
 * resultListener or to static views and helpers of the activities. The fields action,
 * errorMessage, servedLocally and position carry state from the background step to the result
 * step.
 */
package velnovia.gharasimobile.adapter;

import velnovia.gharasimobile.AlarmReceiver;
import velnovia.gharasimobile.ChatActivity;
import velnovia.gharasimobile.DetailActivity;
import velnovia.gharasimobile.EditProfile;
import velnovia.gharasimobile.LoginActivity;
import velnovia.gharasimobile.Main3Activity;
import velnovia.gharasimobile.MainActivity;
import velnovia.gharasimobile.OperationActivity;
import velnovia.gharasimobile.OpsActivity;
import velnovia.gharasimobile.registerActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask: the execute arguments arrive as Object[] and are treated as String[] whose first
 * element is the server method name. The value passed on to onPostExecute is the String that
 * fetchData returns. One instance serves one request: the parameter map and the message fields are
 * changed while it runs.
 */
public class ServerTask extends AsyncTask{
    /**
     * Wraps the locally built error envelopes with encode. In handleResult it also turns replies
     * back with decode when the parameters allow it.
     */
    public JsonFormatter jsonFormatter;
    /**
     * Cache checked by fetchData before the network for requests not flagged isserver.
     * handleResult also writes fresh ads and operation rows into it.
     */
    public DbHelper cache;
    /**
     * Used as the Android context and also as the routing key: its simple class name picks button
     * labels, the listener path and screen-specific side effects. The login path casts it to
     * LoginActivity.
     */
    private Context context;
    /**
     * Set in onPreExecute only when the parameters have neither baseUrl nor ispercent.
     * handleResult passes it to ApiUtil.removeLoader on every path, so it can still be null at
     * that point.
     */
    private pl.droidsonroids.gif.GifImageView loadingGif;
    /**
     * The caller's own map, held by reference. sendRequest adds the device, session, token and
     * time fields directly into it. Besides request fields, it carries control keys read by this
     * class: isserver, section, id, isopsdata, baseUrl, ispercent, dorefresh, position_del and
     * opitem_id.
     */
    private HashMap<String, String> params;
    private String message = "";
    /**
     * The last raw result. fetchData and sendRequest overwrite it, and it is what fetchData
     * returns unless an error envelope is built instead.
     */
    private String response = "";
    /**
     * An empty string means no error so far. It is set by the catch blocks in fetchData and
     * sendRequest, by the server's error field, or by handleResult when a lookup finds no rows. A
     * non-empty value skips the success parsing and drives the error display block.
     */
    private String errorMessage = "";
    /**
     * Copied from the server's success field. A non-empty success together with an empty error is
     * what selects the success branch in handleResult.
     */
    private String successMessage = "";
    /**
     * Each file is posted as a multipart part named uploaded_file[]. With null or an empty array,
     * only the text field is sent.
     */
    private File[] uploadFiles = null;
    /**
     * Hidden in handleResult when it is not null. Nothing in this class shows it.
     */
    private ProgressBar progressBar;
    /**
     * Optional. When present, it is disabled and given the progress label before a register,
     * login, addeditop, updatepass or updateregister request, and re-enabled with the result label
     * afterward.
     */
    private Button actionButton=null;
    /**
     * Server method and routing key compared throughout. fetchData temporarily replaces it with a
     * cache table alias and restores it before each normal return, so handleResult sees the
     * caller's value.
     */
    private String action = "";
    /**
     * Receives onResponse(response, action, flag) for most screens, and onStatus for the
     * nointernet case. Those calls have no null check, so it must be assigned before execute for
     * any screen that reaches them.
     */
    public ResponseListener resultListener = null;
    /**
     * Filled from position_del in sendRequest for a deleteitem request from OpsActivity.
     * handleResult then uses it to remove that list row.
     */
    public String position = "";
    /**
     * Only the value "nointernet" is checked, in the error block for getmsgs and getmoremsgs.
     * Callers assign it directly because it is public.
     */
    public String networkState = "";
    /**
     * True when fetchData answered from the cache. It turns into the "1"/"0" flag given to
     * listeners, and it keeps cached data from being decoded or written back to the cache.
     */
    private boolean servedLocally = false;

    /**
     * Keeps references to the arguments without copying them and opens a DbHelper on the same
     * context. No work happens until execute is called.
     */
    public ServerTask(Context context, HashMap<String, String> params, File[] uploadFiles, Button actionButton, String action) {
        this.context = context;
        this.params = params;
        this.uploadFiles = uploadFiles;
        this.actionButton = actionButton;
        this.action = action;
        this.jsonFormatter = new JsonFormatter();
        this.cache = new DbHelper(this.context);
    }

    /**
     * Builds a two-element array: index 0 is the label shown while the request runs, index 1 the
     * label restored afterward. The checks run in order and each later match overwrites both
     * labels. For example, updatepass from EditProfile while logged in first gets the update pair,
     * then the updatepass pair replaces it. When nothing matches, both entries stay null.
     */
    private String[] getStatusLabels(){
        String resultLabel = null;
        String progLabel = null;
        String[] labels = new String[2];
        // Registration and profile screens share one form, so the wording depends on whether
        // ApiUtil reports a logged-in client: update labels if so, registration labels otherwise.
        if(this.getActivityName().equals("registerActivity") || this.getActivityName().equals("EditProfile")){
            if(ApiUtil.isLoggedIn(this.context)){
                progLabel = "جاري التحديث... ";
                resultLabel = "تحديث";
            }else{
                progLabel = "جاري التسجيل... ";
                resultLabel = "تسجيل";
            }
        }
        // Same test as getActivityName, written inline. Login labels override the earlier branch
        // regardless of action.
        if(this.context.getClass().getSimpleName().equals("LoginActivity")){
            progLabel = "جاري الدخول...";
            resultLabel = "دخول";
        }
        // Action-based labels come last, so they win over the screen-based ones above.
        if(this.action.equals("addeditop")){
            progLabel = "جاري التقديم";
            resultLabel = "تقديم";
        }
        if(this.action.equals("updatepass")){
            progLabel = "جاري التحديث";
            resultLabel = "تحديث";
        }
        // disableButton reads index 0 and enableButton reads index 1.
        labels[0] = progLabel;
        labels[1] = resultLabel;
        return labels;
    }

    /**
     * The simple class name drives all routing in this class. Renaming an activity, or passing a
     * context that is not the activity itself, changes which branch handles the result.
     */
    private String getActivityName(){
        return this.context.getClass().getSimpleName();
    }

    /**
     * Derives the request signature from the timestamp string, the stored client token and the
     * session. The digit replacements run one after another, and each inserts only letters, so a
     * later replacement never rewrites an earlier one. For example, "1640" becomes "AA640", then
     * "AASS40", then "AASSLV0". The result is that prefix, then the token, the timestamp and the
     * session, joined and passed through ApiUtil.md5. If getClientInfo returns null for a key, the
     * string concatenation inserts the text "null".
     */
    private String makeToken(String timeMillis){
        String clientToken = ApiUtil.getClientInfo(this.context).get("token");
        String sessionId = ApiUtil.getClientInfo(this.context).get("session");
        String seperator = timeMillis.replace("1", "AA").replace("6", "SS").replace("4", "LV");
        String token = seperator  + clientToken  + timeMillis +  sessionId;
        token = ApiUtil.md5(token);
        return  token;
    }
    
    /**
     * Posts one request to ApiUtil.baseUrl + "App/action" and returns the reply text. When the
     * parameters contain baseUrl, nothing is sent and the current response field, initially empty,
     * is returned as is. Any exception inside the try returns an encoded error envelope and sets
     * errorMessage, so callers always get a String back.
     */
    private String sendRequest(String... params){
        // Read before the try. An empty argument array throws here, and the exception reaches
        // fetchData's outer catch instead of the one below.
        String actionUrl = params[0];
        try {
            if(!this.params.containsKey("baseUrl")){
                // Request body encoded as UTF-8. All fields below are written into the caller's
                // map, so running again with the same map overwrites them with new values.
                MultipartRequest serverRequest = new MultipartRequest(ApiUtil.baseUrl + "App/action", "UTF-8");
                // Fixed values added to every request. The server expects them exactly as written
                // here.
                this.params.put("customer_id", "44");
                // The device id is sent twice: hashed as devicenumber and unhashed as
                // device_number.
                this.params.put("devicenumber", ApiUtil.md5(ApiUtil.getDeviceId(this.context)));
                // The session and client_id come from the stored client info that a successful
                // login saves through ApiUtil.saveClientSession.
                this.params.put("session", ApiUtil.getClientInfo(this.context).get("session"));
                this.params.put("client_id", ApiUtil.getClientInfo(this.context).get("client_id"));
                this.params.put("yemenmobile", "2");
                this.params.put("key", ApiUtil.apiKey);
                this.params.put("dta", ApiUtil.getDta(this.context));
                this.params.put("app", "android");
                this.params.put("device_number", ApiUtil.getDeviceId(this.context));
                this.params.put("version_code", ApiUtil.getAppVersionCode(this.context));
                this.params.put("stepspeed", "1");
                // The timestamp is taken once, so the token and the time field are built from the
                // same value.
                String milliSeconds = String.valueOf(System.currentTimeMillis());
                String token = makeToken(milliSeconds);
                this.params.put("token", token);
                this.params.put("time", milliSeconds);
                if(this.params.size()>0){
                    // Everything goes into one string: "method=" plus the action, then
                    // "&&&key=value" for each entry. For example, action login with a single entry
                    // a=1 gives "method=login&&&a=1". HashMap iteration order is not fixed, so the
                    // field order can change between runs.
                    String postValues = "method=" + actionUrl;
                    for (Map.Entry<String, String> entry : this.params.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        postValues+="&&&" + key + "=" + value;
                    }
                    // The whole payload travels in one multipart form field named text.
                    serverRequest.addFormField("text", postValues);
                    // The list position is captured here, on the background thread, for
                    // OpsActivity.removeItem in handleResult.
                    if(this.action.equals("deleteitem") && this.getActivityName().equals("OpsActivity")){
                        if(this.params.containsKey("position_del")){
                            this.position = this.params.get("position_del");
                        }
                    }
                }
                // File parts are appended after the text field, all under the same array-style
                // name.
                if(this.uploadFiles!=null && this.uploadFiles.length>0){
                    for (int i = 0; i < this.uploadFiles.length; i++) {
                        serverRequest.addFilePart("uploaded_file[]", this.uploadFiles[i]);
                    }
                }
                // finish() sends the request and gives back the reply as an iterable of strings.
                // They are joined with no separator into finalResult.
                Iterator iterator = serverRequest.finish().iterator();
                String finalResult = "";
                while (iterator.hasNext()) {
                    finalResult += (String) iterator.next();
                }
                this.response = finalResult;
            }
        } catch (Exception ex) {
            this.errorMessage = "خطأ! اثناء محاولة الحصول على البيانات";
            this.response = "لخطأ! اثناء محاولة الحصول على البيانات";
            // Error envelope with an empty success, the message as error, and data as the string
            // "[]". It is wrapped with jsonFormatter.encode like the other envelopes built in this
            // class.
            String json = jsonFormatter.encode("{\"success\":\"\", \"error\":\""+this.errorMessage+"\", \"data\":\"[]\"}");
            return json;
        }
        return this.response;
    }

    /**
     * Prevents repeat taps while the request runs and shows the progress label from
     * getStatusLabels. It does nothing when no button was given.
     */
    private void disableButton(){
        if(this.actionButton != null){
            this.actionButton.setEnabled(false);
            this.actionButton.setText(this.getStatusLabels()[0]);
        }
        if(this.action.equals("loadmore")){
        }
    }

    /**
     * Counterpart of disableButton, called from handleResult for the same five actions, with the
     * result label.
     */
    private void enableButton(){
        if(this.actionButton != null){
            this.actionButton.setEnabled(true);
            this.actionButton.setText(this.getStatusLabels()[1]);
        }
    }
    
    /**
     * Chooses where the data comes from, on the background thread. With isserver equal to "1", it
     * always goes to the server, or returns an encoded no-connection envelope when offline.
     * Otherwise it reads the cache first: by id when a usable id is given, or by whole table when
     * the table has matching rows. It falls back to the server only when online and the cache gave
     * nothing. Offline, any existing table is served.
     */
    protected String fetchData(String... params) {
         try{
            // The key must be present and its value exactly "1". Any other value, including null,
            // takes the cache path.
            if(this.params.containsKey("isserver") &&
                (this.params.get("isserver")!=null && this.params.get("isserver").equals("1")) ){
                if (ApiUtil.isNetworkAvailable(this.context)){
                    this.response = sendRequest(params);
                }else{
                    // The message is stored in response but not in errorMessage. handleResult then
                    // treats the envelope like a server reply and takes its error from the error
                    // field.
                    this.response = "لا يوجد اتصال بالانترنت!";
                    String json = jsonFormatter.encode("{\"success\":\"\", \"error\":\""+this.response+"\", \"data\":\"[]\"}");
                    return json;
                }
            }else{
                // Saved because action is overwritten below with a table alias. Each normal return
                // in this branch restores it first, so handleResult routes by the caller's action.
                String cachedAction = this.action;
                // The favourite, search and nearby network lists share one cached table named
                // getnetworks.
                if(this.action.equals("getnetworksfav") || this.action.equals("getnetworkssearch")
                        || this.action.equals("getnetworksnear")){
                    this.action = "getnetworks";
                }
                // The table name is the action plus section when section is non-empty. For
                // example, action load with section 3 reads table "load3". Without a section it
                // reads "load".
                String tableName = this.action;
                if(this.params.containsKey("section") &&  !this.params.get("section").equals("")){
                    tableName = this.action + this.params.get("section");
                }
                // Balance is never cached: it always goes to sendRequest, before any network check
                // or table lookup.
                if(this.action.equals("getbalance")){
                    this.response = sendRequest(params);
                    this.action = cachedAction;
                    return this.response;
                }
                // Applied after the section rule, so isopsdata replaces any section-based name
                // with the operations table.
                if(this.params.containsKey("isopsdata")){
                    tableName = this.cache.tableDataOpsAction;
                }
                if(ApiUtil.isNetworkAvailable(this.context)){
                    if(this.cache.tableExists(tableName)){
                        // A usable id is present, non-empty, not "0" and all digits. For example,
                        // id "12" triggers a single-row lookup, while "0", "" or "ab" fall to the
                        // whole-table branch.
                        if((this.params.containsKey("id") &&
                                !this.params.get("id").equals("")) && (!this.params.get("id").equals("0")) &&
                                (ApiUtil.isDigits(this.params.get("id"))) ){
                            String rowId = this.params.get("id");
                            // A missing row is not an error: control falls past this block and
                            // fetches from the server.
                            if(this.cache.rowExists(rowId, tableName)){
                                this.response = this.cache.queryJson(tableName, this.params);
                                this.servedLocally = true;
                                this.action = cachedAction;
                                return this.response;
                            }
                        }else{
                            // Rows existing in the table is not enough. queryJson filters by the
                            // parameters, so the parsed data array must also be non-empty before
                            // the cache answer is used.
                            long rowsCount = this.cache.countRows(tableName);
                            if(rowsCount>0){
                                this.response = this.cache.queryJson(tableName, this.params);
                                try{
                                    JSONObject object = new JSONObject(this.response);
                                    JSONArray arr = object.getJSONArray("data");
                                    if(arr.length()>0){
                                        this.servedLocally = true;
                                        this.action = cachedAction;
                                        return this.response;
                                    }
                                }catch(Exception ex){
                                    this.errorMessage = "";
                                }
                            }
                        }
                    }
                }else{
                    // Offline, an existing table is returned even when the query finds nothing,
                    // and it is flagged as served locally.
                    if(this.cache.tableExists(tableName)){
                        this.response = this.cache.queryJson(tableName, this.params);
                        this.servedLocally = true;
                        this.action = cachedAction;
                        return this.response;
                    }else{
                        // No cached table and no connection: an encoded envelope carries the
                        // message in its error field.
                        this.response = "لا يوجد اتصال بالانترنت!";
                        this.action = cachedAction;
                        String json = jsonFormatter.encode("{\"success\":\"\", \"error\":\""+this.response+"\", \"data\":\"[]\"}");
                        return json;
                    }
                }
                // Reached only when online and the cache gave no usable answer. The action is
                // restored before sending because sendRequest posts it as the method.
                this.action = cachedAction;
                this.response = sendRequest(params);
            }
        }catch(Exception ex){
             // Any exception in either branch, including one from the cache or from a missing
             // method argument, ends here. The text in errorMessage and the one in the envelope
             // differ: the envelope carries the no-connection text.
             this.errorMessage = "خطأ! اثناء محاولة الحصول على البيانات";
             this.response = "لا يوجد اتصال بالانترنت!";
             String json = jsonFormatter.encode("{\"success\":\"\", \"error\":\""+this.response+"\", \"data\":\"[]\"}");
             return json;
         }
        return this.response;
    }

    /**
     * Runs on the main thread with the String from fetchData. It removes the loader, optionally
     * decodes, then hands the response on. A first set of independent checks and a long else-if
     * chain by screen name send it to resultListener. A screen that matches none of the chain
     * falls into the last block, which parses the success/error envelope and applies per-action
     * effects, shows errors and re-enables the button.
     */
    protected void handleResult(String response){
        // The loader removal that follows runs for every result, even when onPreExecute did not
        // create one.
        super.onPostExecute(response);
        // hide progressbar STARTS //
        ApiUtil.removeLoader(this.context, loadingGif);
        // hide progressbar ENDS //
        if(!this.params.containsKey("baseUrl") && !response.isEmpty()){
            // Decoding is skipped for cached data and whenever stepspeed is in the parameters.
            // sendRequest adds stepspeed to the shared map once it builds a request, so decoding
            // applies to results produced without that key, such as the offline envelope of the
            // isserver path.
            if(!this.servedLocally && !this.params.containsKey("stepspeed")){
                response = jsonFormatter.decode(response);
            }
        }
        // Listeners get a one-element String array: "1" when the cache answered, "0" otherwise.
        String[] servedLocallyFlag = new String[1];
        if(this.servedLocally){
            servedLocallyFlag[0] = "1";
        }else{
            servedLocallyFlag[0] = "0";
        }
        if(this.progressBar != null){
            this.progressBar.setVisibility(View.GONE);
        }

        // dorefresh delivers the response to the listener in addition to any delivery below. A
        // screen that also matches a later check receives the same response twice.
        if(this.params.containsKey("dorefresh")){
            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
        }
        // Undoes the backView shown for loaddetail in onPreExecute, whatever the outcome.
        if(this.action.equals("loaddetail")){
            DetailActivity.backView.setVisibility(View.GONE);
        }
        // Notification actions are handed to static AlarmReceiver handlers whatever the current
        // screen. They do not stop the checks that follow.
        if(this.action.equals("notemsg")){
            AlarmReceiver.handleNoteMessages(response, this.action);
        }
        if(this.action.equals("notisops")){
            AlarmReceiver.handleOpsNotifications(response, this.action);
        }
        // ReportActivity is the only screen that returns right after its listener call, so none of
        // the later handling runs for it.
        if(this.getActivityName().equals("ReportActivity")){
            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
            return;
        }
        if(this.action.equals("checknotify")){
            AlarmReceiver.handleCheckNotify(response, this.action);
        }
        // From here to the PlaceActivity test, each check is a separate if. A match calls the
        // listener but does not stop the chain below, so these screens still reach the final
        // block. For example, NotesActivity skips envelope parsing there but still gets the error
        // display when errorMessage is already set.
        if(this.getActivityName().equals("NumberDevice")){
            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
        }
        if(this.action.equals("getsimnumbers")){
            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
        }
        if(this.getActivityName().equals("MsendActivity")){
            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
        }
        if(this.getActivityName().equals("NotesActivity")){
            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
        }
        if(this.getActivityName().equals("BankArgamActivity")){
            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
        }
        if(this.getActivityName().equals("KhaznaActivity")){
            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
        }
        // Logout from PlaceActivity is not given to the listener. It falls through to the final
        // block, which clears preferences and opens LoginActivity.
        if(this.getActivityName().equals("PlaceActivity") && !this.action.equals("logout")){
            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
        }
        // From here the checks form an else-if chain: the first matching screen gets the listener
        // call and the final block is skipped.
        if(this.getActivityName().equals("PaidsActivity")){
            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
        }else{
            if(this.getActivityName().equals("SimActivity")){
                this.resultListener.onResponse(response, this.action, servedLocallyFlag);
            }else{
                if(this.getActivityName().equals("SadadActivity")){
                    this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                }else{
                    // These two are separate ifs, so after either one the chain still goes on to
                    // the WifiUnitsActivity test below.
                    if(this.getActivityName().equals("OperationActivity")){
                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                    }
                    if(this.getActivityName().equals("BagatActivity")){
                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                    }
                    if(this.getActivityName().equals("WifiUnitsActivity")){
                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                    }else{
                        if(this.getActivityName().equals("WifiCardsActivity")){
                            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                        }else {
                            if(this.getActivityName().equals("MyWifiNetsActivity")){
                                this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                            }else {
                                if(this.getActivityName().equals("WifiGallaryActivity")){
                                    this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                }else {
                                    if (this.getActivityName().equals("WifiGallaryActivity")) {
                                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                    } else {
                                        if (this.getActivityName().equals("PutCardsWifiActivity")) {
                                            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                        } else {
                                            if (this.getActivityName().equals("KabinaWifi")) {
                                                this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                            } else {
                                                if (this.getActivityName().equals("MyPrcntsActivity")) {
                                                    this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                } else {
                                                    if (this.getActivityName().equals("PaidActivity")) {
                                                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                    } else {
                                                        if (this.getActivityName().equals("MapsActivity")) {
                                                            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                        } else {
                                                            if (this.getActivityName().equals("WebAccessActivity")) {
                                                                this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                            } else {
                                                                if (this.getActivityName().equals("GroupsActivity")) {
                                                                    this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                } else {
                                                                    if (this.getActivityName().equals("SettingsActivity")) {
                                                                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                    } else {
                                                                        if (this.getActivityName().equals("MyDevicesActvity")) {
                                                                            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                        } else {
                                                                            // logout and getrad from Main2Activity skip the
                                                                            // listener and are handled in the final block:
                                                                            // logout clears the session there, and getrad goes
                                                                            // to ApiUtil.showAd.
                                                                            if (this.getActivityName().equals("Main2Activity") && !this.action.equals("logout") && !this.action.equals("getrad")) {
                                                                                this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                            } else {
                                                                                // Main3Activity leaves the same two actions, plus
                                                                                // robotadclick, to the final block instead of its
                                                                                // listener.
                                                                                if (this.getActivityName().equals("Main3Activity") && !this.action.equals("logout") && !this.action.equals("getrad") && !this.action.equals("robotadclick")) {
                                                                                    this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                } else {
                                                                                    if (this.getActivityName().equals("ClientsActivity")) {
                                                                                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                    } else {
                                                                                        if (this.getActivityName().equals("ResetPassActivity")) {
                                                                                            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                        } else {
                                                                                            if (this.getActivityName().equals("ServiceActivity")) {
                                                                                                this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                            } else {
                                                                                                if (this.getActivityName().equals("AdslActivity")) {
                                                                                                    this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                } else {
                                                                                                    if (this.getActivityName().equals("TransferActivity")) {
                                                                                                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                    } else {
                                                                                                        if (this.getActivityName().equals("DailyActivity")) {
                                                                                                            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                        } else {
                                                                                                            // A deleteitem from OpsActivity skips the listener
                                                                                                            // so the final block can remove the row at the
                                                                                                            // position captured in sendRequest.
                                                                                                            if (this.getActivityName().equals("OpsActivity") && !this.action.equals("deleteitem")) {
                                                                                                                this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                            } else {
                                                                                                                // MainActivity passes only these two actions to its
                                                                                                                // listener. Its load, loadmore and getads results
                                                                                                                // are parsed in the final block below.
                                                                                                                if (this.getActivityName().equals("MainActivity") && (this.action.equals("getgroups") || this.action.equals("getplaces"))) {
                                                                                                                    this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                                } else {
                                                                                                                    if (this.getActivityName().equals("ContactsActivity")) {
                                                                                                                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                                    } else {
                                                                                                                        // Final block for every screen not matched above,
                                                                                                                        // for example LoginActivity, DetailActivity,
                                                                                                                        // EditProfile, registerActivity, ChatActivity, and
                                                                                                                        // the separate-if screens that fall through.
                                                                                                                        String success = "";
                                                                                                                        String error = "";
                                                                                                                        // The envelope is parsed only when no error was
                                                                                                                        // recorded earlier. Errors from fetchData or
                                                                                                                        // sendRequest go straight to the display block.
                                                                                                                        // OperationActivity and NotesActivity are never
                                                                                                                        // parsed here.
                                                                                                                        if (this.errorMessage.equals("") && (!this.getActivityName().equals("OperationActivity") && !this.getActivityName().equals("NotesActivity"))) {
                                                                                                                            try {
                                                                                                                                // The reply must be a JSON object with success and
                                                                                                                                // error string fields. A missing field throws, and
                                                                                                                                // the catch below turns that into a read error.
                                                                                                                                JSONObject object = new JSONObject(response);
                                                                                                                                success = object.getString("success");
                                                                                                                                error = object.getString("error");
                                                                                                                                this.successMessage = success;
                                                                                                                                this.errorMessage = error;
                                                                                                                                // The success branch needs a non-empty success and
                                                                                                                                // an empty error. Anything else goes to the else
                                                                                                                                // branch, and then, since errorMessage is set, to
                                                                                                                                // the display block.
                                                                                                                                if (!this.successMessage.equals("") && this.errorMessage.equals("")) {
                                                                                                                                    if (this.action.equals("delmsg")) {
                                                                                                                                        Toast.makeText(this.context, this.successMessage + " ", Toast.LENGTH_LONG).show();
                                                                                                                                    }

                                                                                                                                    // These message and ops actions reach their listener
                                                                                                                                    // only here, after a successful parse, or in the
                                                                                                                                    // display block on error.
                                                                                                                                    if (this.action.equals("getopsmain")) {
                                                                                                                                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                                                    }

                                                                                                                                    if (this.action.equals("sendmsg")) {
                                                                                                                                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                                                    }
                                                                                                                                    if (this.action.equals("getmsgs") || this.action.equals("getmoremsgs") || this.action.equals("getmsgst") || this.action.equals("getmoremsgst")) {
                                                                                                                                        this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                                                    }
                                                                                                                                    if (this.action.equals("addeditop")) {
                                                                                                                                        // The result texts below are static views or static
                                                                                                                                        // setters on the activities. They work only while
                                                                                                                                        // those screens have been created.
                                                                                                                                        OperationActivity.resultText.setText(this.successMessage);
                                                                                                                                    }
                                                                                                                                    if (this.action.equals("register")) {
                                                                                                                                        registerActivity.setResultText(this.successMessage);
                                                                                                                                    }
                                                                                                                                    if (this.action.equals("updateregister")) {
                                                                                                                                        EditProfile.setResultText(this.successMessage);
                                                                                                                                    }
                                                                                                                                    if (this.action.equals("updatepass")) {
                                                                                                                                        EditProfile.lblUpdatePass.setText(this.successMessage);
                                                                                                                                    }

                                                                                                                                    // A successful logout clears the whole name_shared
                                                                                                                                    // preference file and starts LoginActivity. The
                                                                                                                                    // new-task and clear-task flags drop every activity
                                                                                                                                    // below it.
                                                                                                                                    if (this.action.equals("logout")) {
                                                                                                                                        Toast.makeText(this.context, this.successMessage + " ", Toast.LENGTH_LONG).show();
                                                                                                                                        ApiUtil.prefs = this.context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
                                                                                                                                        SharedPreferences.Editor editor = ApiUtil.prefs.edit();
                                                                                                                                        editor.clear();
                                                                                                                                        editor.apply();
                                                                                                                                        Intent intent = new Intent();
                                                                                                                                        intent.setClass(context, LoginActivity.class);
                                                                                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                                                                        this.context.startActivity(intent);
                                                                                                                                    }

                                                                                                                                    // Login reads the client fields from the data
                                                                                                                                    // object. client_id must be an integer and name,
                                                                                                                                    // path_img, ismngr, name_f and tel must exist, or
                                                                                                                                    // the parse fails and the read error goes to
                                                                                                                                    // LoginActivity.setStatus.
                                                                                                                                    if (this.action.equals("login")) {
                                                                                                                                        LoginActivity.setStatus(this.successMessage);

                                                                                                                                        JSONObject innerJson = object.getJSONObject("data");
                                                                                                                                        String clientId = String.valueOf(innerJson.getInt("client_id"));
                                                                                                                                        String clientName = innerJson.getString("name");
                                                                                                                                        String clientAvatar = innerJson.getString("path_img");
                                                                                                                                        String ismanager = innerJson.getString("ismngr");
                                                                                                                                        String firstName = innerJson.getString("name_f");
                                                                                                                                        String clientMobile = innerJson.get("tel").toString();
                                                                                                                                        String isbagat = "";
                                                                                                                                        String session = "";
                                                                                                                                        String token = "";
                                                                                                                                        // isbagat, session and token are optional. A missing
                                                                                                                                        // key saves "0" for isbagat and an empty string for
                                                                                                                                        // the other two.
                                                                                                                                        if (innerJson.has("isbagat")) {
                                                                                                                                            isbagat = innerJson.getString("isbagat");
                                                                                                                                        } else {
                                                                                                                                            isbagat = "0";
                                                                                                                                        }

                                                                                                                                        if (innerJson.has("session")) {
                                                                                                                                            session = innerJson.getString("session");
                                                                                                                                        } else {
                                                                                                                                            session = "";
                                                                                                                                        }
                                                                                                                                        if (innerJson.has("token")) {
                                                                                                                                            token = innerJson.getString("token");
                                                                                                                                        } else {
                                                                                                                                            token = "";
                                                                                                                                        }


                                                                                                                                        // The saved session and token are what sendRequest
                                                                                                                                        // and makeToken later read back through
                                                                                                                                        // ApiUtil.getClientInfo.
                                                                                                                                        ApiUtil.saveClientSession(this.context, clientId, clientName, clientAvatar, session, isbagat, token, ismanager, firstName, clientMobile);
                                                                                                                                        ApiUtil.savePref(this.context, "isfinger", "1");
                                                                                                                                        Intent intent = new Intent();
                                                                                                                                        intent.setClass(context, Main3Activity.class);
                                                                                                                                        // The context must be a LoginActivity here. Any
                                                                                                                                        // other context throws a ClassCastException that the
                                                                                                                                        // catch below turns into the read error. The entered
                                                                                                                                        // username and password are passed to Main3Activity
                                                                                                                                        // and saved under un and up before LoginActivity
                                                                                                                                        // finishes.
                                                                                                                                        LoginActivity loginObject = (LoginActivity) this.context;
                                                                                                                                        intent.putExtra("un", loginObject.loginInput.getText().toString());
                                                                                                                                        ApiUtil.savePref(this.context, "un", loginObject.loginInput.getText().toString());
                                                                                                                                        intent.putExtra("up", loginObject.passwordInput.getText().toString());
                                                                                                                                        ApiUtil.savePref(this.context, "up", loginObject.passwordInput.getText().toString());
                                                                                                                                        this.context.startActivity(intent);
                                                                                                                                        ((Activity) context).finish();
                                                                                                                                    }
                                                                                                                                    // A session check answered "no" or empty logs the
                                                                                                                                    // client out. The return skips the display block and
                                                                                                                                    // the button re-enable below.
                                                                                                                                    if (this.action.equals("getsession")) {
                                                                                                                                        String sessionVaild = object.getString("data");
                                                                                                                                        if (sessionVaild.equals("no") || sessionVaild.equals("")) {
                                                                                                                                            Toast.makeText(this.context, " يتوجب عليك الدخول مرة اخرى!  ", Toast.LENGTH_LONG).show();
                                                                                                                                            ApiUtil.logout(this.context);
                                                                                                                                            return;
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                    // Each ad_text is followed by "@ ": two ads "A" and
                                                                                                                                    // "B" give "A@ B@ ". Only the last ad is checked for
                                                                                                                                    // a popup: if no adid+id preference is stored,
                                                                                                                                    // MainActivity shows its note dialog; otherwise
                                                                                                                                    // robot ads are fetched.
                                                                                                                                    if (this.action.equals("getads")) {
                                                                                                                                        final JSONArray dataArray = object.getJSONArray("data");
                                                                                                                                        String adsText = "";
                                                                                                                                        for (int i = 0; i < dataArray.length(); i++) {
                                                                                                                                            JSONObject innerObject = dataArray.getJSONObject(i);
                                                                                                                                            HashMap<String, String> rowValues = new HashMap<>();
                                                                                                                                            String adBody = innerObject.getString("ad_text");
                                                                                                                                            adsText += adBody + "@ ";
                                                                                                                                            if (i == dataArray.length() - 1) {
                                                                                                                                                String adId = innerObject.get("ad_id").toString();
                                                                                                                                                String adAvatar = innerObject.get("path_img").toString();
                                                                                                                                                String savedAdId = ApiUtil.getGeneralPref(this.context, "adid" + adId);
                                                                                                                                                if (savedAdId.equals("")) {
                                                                                                                                                    if (getActivityName().equals("MainActivity")) {
                                                                                                                                                        MainActivity.showNoteDialog(this.context, adBody, adId);
                                                                                                                                                    } else if (getActivityName().equals("")) {
                                                                                                                                                        Main3Activity.showNotePopup(this.context, adBody, adId, adAvatar);
                                                                                                                                                    }

                                                                                                                                                } else {
                                                                                                                                                    ApiUtil.fetchRobotAds(this.context);
                                                                                                                                                }

                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                        // On MainActivity the combined text goes into the
                                                                                                                                        // ads view, and setSelected(true) is what lets a
                                                                                                                                        // marquee TextView scroll.
                                                                                                                                        if (getActivityName().equals("MainActivity")) {
                                                                                                                                            MainActivity.adsText.setText(adsText);
                                                                                                                                            MainActivity.adsText.setSelected(true);
                                                                                                                                        } else if (getActivityName().equals("")) {
                                                                                                                                        }

                                                                                                                                        // Only fresh server data is written back to the ads
                                                                                                                                        // cache table, so a cached answer is not saved over
                                                                                                                                        // itself.
                                                                                                                                        if (servedLocallyFlag[0].equals("0")) {
                                                                                                                                            this.cache.saveTable(this.cache.adsAction, ApiUtil.jsonToList(object));
                                                                                                                                            this.cache.close();
                                                                                                                                        }
                                                                                                                                        // An empty ads list still fetches robot ads, and
                                                                                                                                        // server settings are saved on every successful
                                                                                                                                        // getads.
                                                                                                                                        if (dataArray.length() <= 0) {
                                                                                                                                            ApiUtil.fetchRobotAds(this.context);
                                                                                                                                        }
                                                                                                                                        ApiUtil.saveServerSettings(object, this.context);
                                                                                                                                    }
                                                                                                                                    if (this.action.equals("getrad")) {
                                                                                                                                        ApiUtil.showAd(this.context, object);
                                                                                                                                    }
                                                                                                                                    // Each customer entry needs all nine fields. The
                                                                                                                                    // search text joins name, address, customer_ename
                                                                                                                                    // and phone with spaces, and saveCustomerInfo stores
                                                                                                                                    // it alongside the separate fields.
                                                                                                                                    if (this.action.equals("getplaces")) {
                                                                                                                                        final JSONArray dataArray = object.getJSONArray("data");

                                                                                                                                        for (int i = 0; i < dataArray.length(); i++) {
                                                                                                                                            JSONObject innerObject = dataArray.getJSONObject(i);
                                                                                                                                            String customerId = innerObject.getString("customer_id");
                                                                                                                                            String customerName = innerObject.getString("customer_name");
                                                                                                                                            String customerAeName = innerObject.getString("customer_ename");
                                                                                                                                            String customerAddress = innerObject.getString("customer_address");
                                                                                                                                            String customerTel = innerObject.getString("customer_tel");
                                                                                                                                            String customerNote = innerObject.getString("customer_note");
                                                                                                                                            String customerInfo = innerObject.getString("customer_info");
                                                                                                                                            String customerTerms = innerObject.getString("customer_terms");
                                                                                                                                            String customerBank = innerObject.getString("customer_bank");
                                                                                                                                            String fullText = customerName + " " + customerAddress +
                                                                                                                                                    " " + customerAeName + " " + customerTel;
                                                                                                                                            ApiUtil.saveCustomerInfo(this.context, customerId, fullText, customerName, customerTel,
                                                                                                                                                    customerAddress, customerNote, customerAeName,
                                                                                                                                                    customerInfo, customerTerms, customerBank);

                                                                                                                                        }
                                                                                                                                    }

                                                                                                                                    // Each row's values are copied as strings. opitem_id
                                                                                                                                    // must exist in every row, or the whole parse fails.
                                                                                                                                    // lastItemId ends as the opitem_id of the last row,
                                                                                                                                    // or stays empty when the array is empty.
                                                                                                                                    if (this.action.equals("load") || this.action.equals("loadmore")) {
                                                                                                                                        final JSONArray dataArray = object.getJSONArray("data");
                                                                                                                                        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                                                                                                                                        String lastItemId = "";
                                                                                                                                        for (int i = 0; i < dataArray.length(); i++) {
                                                                                                                                            JSONObject innerObject = dataArray.getJSONObject(i);
                                                                                                                                            HashMap<String, String> rowValues = new HashMap<>();
                                                                                                                                            String itemId = innerObject.getString("opitem_id");
                                                                                                                                            Iterator<String> iter = innerObject.keys();
                                                                                                                                            while (iter.hasNext()) {
                                                                                                                                                String key = iter.next();
                                                                                                                                                try {
                                                                                                                                                    rowValues.put(key, innerObject.get(key).toString());
                                                                                                                                                } catch (JSONException e) {
                                                                                                                                                    // Something went wrong!
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                            rows.add(rowValues);
                                                                                                                                            if (i == dataArray.length() - 1) {
                                                                                                                                                lastItemId = itemId;
                                                                                                                                            }
                                                                                                                                            // Rows are written to the operations table only when
                                                                                                                                            // they came from the server.
                                                                                                                                            if (rows.size() > 0 && servedLocallyFlag[0].equals("0")) {
                                                                                                                                                this.cache.saveTable(this.cache.tableDataOpsAction, rows);
                                                                                                                                                this.cache.close();
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                        // An empty MainActivity.lastId means a first page,
                                                                                                                                        // so the list is replaced. Otherwise rows are
                                                                                                                                        // appended. For example, lastId "" and rows ending
                                                                                                                                        // in id 57 shows the list and sets lastId to "57". A
                                                                                                                                        // following empty page sets it back to "".
                                                                                                                                        if (MainActivity.lastId.equals("")) {
                                                                                                                                            MainActivity.showItems(this.context, rows);
                                                                                                                                        } else {
                                                                                                                                            MainActivity.appendItems(this.context, rows);
                                                                                                                                        }
                                                                                                                                        MainActivity.lastId = lastItemId;
                                                                                                                                    }

                                                                                                                                    // Only the first element of data is used, and it
                                                                                                                                    // must have opitem_id. With an empty array,
                                                                                                                                    // errorMessage is set here, and the display block
                                                                                                                                    // below, which runs after this branch, shows it.
                                                                                                                                    if ((this.action.equals("loaddetail") || this.action.equals("getDataItem"))) {
                                                                                                                                        final JSONArray dataArray = object.getJSONArray("data");
                                                                                                                                        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                                                                                                                                        if (0 < dataArray.length()) {
                                                                                                                                            JSONObject innerObject = dataArray.getJSONObject(0);
                                                                                                                                            HashMap<String, String> rowValues = new HashMap<>();
                                                                                                                                            String key = "";
                                                                                                                                            String id = innerObject.getString("opitem_id").toString();
                                                                                                                                            Iterator<String> iter = innerObject.keys();
                                                                                                                                            while (iter.hasNext()) {
                                                                                                                                                key = iter.next();
                                                                                                                                                try {
                                                                                                                                                    rowValues.put(key, innerObject.get(key).toString());
                                                                                                                                                } catch (JSONException e) {
                                                                                                                                                    // Something went wrong!
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                            rows.add(rowValues);
                                                                                                                                        }
                                                                                                                                        if (rows.size() > 0) {
                                                                                                                                            if (this.action.equals("loaddetail")) {
                                                                                                                                                DetailActivity.showDetails(this.context, rows.get(0));
                                                                                                                                                DetailActivity.actionsLayout.setVisibility(View.VISIBLE);
                                                                                                                                            }
                                                                                                                                            if (this.action.equals("getDataItem")) {
                                                                                                                                                // The static operationValues is assigned before
                                                                                                                                                // fillFields is called with the same row.
                                                                                                                                                OperationActivity.operationValues = rows.get(0);
                                                                                                                                                new OperationActivity().fillFields(rows.get(0));
                                                                                                                                            }
                                                                                                                                        } else {
                                                                                                                                            this.errorMessage = "لا توجد بيانات مطابقة";
                                                                                                                                        }

                                                                                                                                    }
                                                                                                                                    // After a delete from DetailActivity, that screen
                                                                                                                                    // finishes. A running OpsActivity has its lastId
                                                                                                                                    // reset; otherwise OpsActivity is started.
                                                                                                                                    if (this.action.equals("deleteitem")) {
                                                                                                                                        Toast.makeText(this.context, this.successMessage + " ", Toast.LENGTH_LONG).show();
                                                                                                                                        if (getActivityName().equals("DetailActivity")) {
                                                                                                                                            ((Activity) this.context).finish();
                                                                                                                                            if (OpsActivity.isRunning) {
                                                                                                                                                OpsActivity.lastId = "";
                                                                                                                                            } else {
                                                                                                                                                Intent intent = new Intent();
                                                                                                                                                intent.setClass(context, OpsActivity.class);
                                                                                                                                                this.context.startActivity(intent);
                                                                                                                                            }
                                                                                                                                        }

                                                                                                                                        // Removes the list row whose position sendRequest
                                                                                                                                        // copied from position_del.
                                                                                                                                        if (getActivityName().equals("OpsActivity")) {
                                                                                                                                            OpsActivity.removeItem(this.context, this.position);
                                                                                                                                        }

                                                                                                                                        if (this.params.containsKey("opitem_id") && (!this.params.get("opitem_id").equals("") && this.params.get("opitem_id") != null)) {
                                                                                                                                            String deletedId = this.params.get("opitem_id").toString();
                                                                                                                                        }

                                                                                                                                    }

                                                                                                                                    // The data field must be an object. Its values are
                                                                                                                                    // copied as strings, and client_id must be among
                                                                                                                                    // them, or the parse fails with the read error.
                                                                                                                                    if (this.action.equals("getdataclient")) {
                                                                                                                                        JSONObject clientObject = object.getJSONObject("data");
                                                                                                                                        HashMap<String, String> clientValues = new HashMap<>();
                                                                                                                                        Iterator<String> iter = clientObject.keys();
                                                                                                                                        while (iter.hasNext()) {
                                                                                                                                            String key = iter.next();
                                                                                                                                            try {
                                                                                                                                                clientValues.put(key, clientObject.get(key).toString());
                                                                                                                                            } catch (JSONException e) {
                                                                                                                                                // Something went wrong!
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                        if (clientValues.size() > 0) {
                                                                                                                                            EditProfile.clientId = clientValues.get("client_id").toString();
                                                                                                                                            EditProfile.fillForm(this.context, clientValues);
                                                                                                                                        } else {
                                                                                                                                            this.errorMessage = "لا توجد بيانات مطابقة";
                                                                                                                                        }

                                                                                                                                    }

                                                                                                                                } else {
                                                                                                                                    // Failure branch of the envelope. The same session
                                                                                                                                    // rule as in the success branch applies, and the
                                                                                                                                    // return again skips everything below.
                                                                                                                                    if (this.action.equals("getsession")) {
                                                                                                                                        String sessionVaild = object.getString("data");
                                                                                                                                        if (sessionVaild.equals("no") || sessionVaild.equals("")) {
                                                                                                                                            Toast.makeText(this.context, " يتوجب عليك الدخول مرة اخرى!  ", Toast.LENGTH_LONG).show();
                                                                                                                                            ApiUtil.logout(this.context);
                                                                                                                                            return;
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                    if (this.action.equals("updatepass")) {
                                                                                                                                        EditProfile.lblUpdatePass.setText(this.errorMessage);
                                                                                                                                    }

                                                                                                                                }
                                                                                                                            } catch (Exception ex) {
                                                                                                                                // Any parse or field error, or a failure in the
                                                                                                                                // per-action handling above, ends up as one generic
                                                                                                                                // read error for the display block.
                                                                                                                                this.errorMessage = "خطأ! اثناء قراءة البيانات";
                                                                                                                            }
                                                                                                                        }

                                                                                                                        // Shows errors from any source: fetchData,
                                                                                                                        // sendRequest, the server's error field, the parse
                                                                                                                        // catch, or an empty lookup. Each action reports in
                                                                                                                        // its own view, toast or listener.
                                                                                                                        if (!this.errorMessage.equals("")) {
                                                                                                                            if (this.action.equals("register")) {
                                                                                                                                registerActivity.setResultText(this.errorMessage);
                                                                                                                            }
                                                                                                                            if (this.action.equals("updateregister")) {
                                                                                                                                EditProfile.setResultText(this.errorMessage);
                                                                                                                            }
                                                                                                                            if (this.action.equals("login")) {
                                                                                                                                LoginActivity.setStatus(this.errorMessage);
                                                                                                                            }

                                                                                                                            // On MainActivity list loads, the error text is
                                                                                                                            // shown. A failed first load also clears the list
                                                                                                                            // adapter and stops the refresh spinner, while a
                                                                                                                            // failed loadmore keeps the list.
                                                                                                                            if (this.getActivityName().equals("MainActivity") && (this.action.equals("load") || this.action.equals("loadmore"))) {
                                                                                                                                Toast.makeText(this.context, "" + this.errorMessage, Toast.LENGTH_SHORT).show();
                                                                                                                                MainActivity.errorText.setVisibility(View.VISIBLE);
                                                                                                                                MainActivity.errorText.setText(this.errorMessage);
                                                                                                                                if (this.action.equals("load")) {
                                                                                                                                    MainActivity.listView.setAdapter(null);
                                                                                                                                    MainActivity.refreshLayout.setRefreshing(false);
                                                                                                                                }
                                                                                                                            }

                                                                                                                            if (this.action.equals("loaddetail")) {
                                                                                                                                DetailActivity.errorView.setText(this.errorMessage);
                                                                                                                                DetailActivity.errorView.setVisibility(View.VISIBLE);
                                                                                                                            }

                                                                                                                            if (this.action.equals("getfieldsop")) {
                                                                                                                                Toast.makeText(this.context, this.errorMessage, Toast.LENGTH_LONG).show();
                                                                                                                            }

                                                                                                                            if (this.action.equals("addeditop")) {
                                                                                                                                OperationActivity.resultText.setText(this.errorMessage);
                                                                                                                            }

                                                                                                                            if (this.action.equals("deleteitem")) {
                                                                                                                                Toast.makeText(this.context, this.errorMessage + " ", Toast.LENGTH_LONG).show();
                                                                                                                            }

                                                                                                                            if (this.action.equals("getdataclient")) {
                                                                                                                                Toast.makeText(this.context, this.errorMessage + " ", Toast.LENGTH_LONG).show();
                                                                                                                            }
                                                                                                                            if (this.action.equals("getopsmain")) {
                                                                                                                                this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                                            }
                                                                                                                            if (this.action.equals("getmsgs") || this.action.equals("getmoremsgs") || this.action.equals("getmsgst") || this.action.equals("getmoremsgst")) {
                                                                                                                                this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                                            }
                                                                                                                            if (this.action.equals("sendmsg")) {
                                                                                                                                this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                                            }
                                                                                                                            if (this.action.equals("delmsg")) {
                                                                                                                                Toast.makeText(this.context, this.errorMessage + " ", Toast.LENGTH_LONG).show();
                                                                                                                            }

                                                                                                                            // onStatus is sent only when the caller set
                                                                                                                            // networkState to nointernet before execute. It
                                                                                                                            // comes in addition to the onResponse call above.
                                                                                                                            if (this.networkState.equals("nointernet") && (this.action.equals("getmsgs") || this.action.equals("getmoremsgs"))) {
                                                                                                                                this.resultListener.onStatus("nointernet", this.action);
                                                                                                                            }
                                                                                                                            // The server's error value "expiredversion" is a
                                                                                                                            // signal, not display text: it opens the update
                                                                                                                            // flow.
                                                                                                                            if (this.errorMessage.equals("expiredversion")) {
                                                                                                                                MainActivity.openUpdate(this.context);
                                                                                                                            }
                                                                                                                            if (this.action.equals("updatepass")) {
                                                                                                                                EditProfile.lblUpdatePass.setText(this.errorMessage);
                                                                                                                            }
                                                                                                                            // Logout clears local preferences and returns to
                                                                                                                            // LoginActivity even when the server reports an
                                                                                                                            // error.
                                                                                                                            if (this.action.equals("logout")) {
                                                                                                                                Toast.makeText(this.context, this.errorMessage + " ", Toast.LENGTH_LONG).show();
                                                                                                                                Context context = this.context;
                                                                                                                                ApiUtil.prefs = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
                                                                                                                                SharedPreferences.Editor editor = ApiUtil.prefs.edit();
                                                                                                                                editor.clear();
                                                                                                                                editor.apply();
                                                                                                                                Intent intent = new Intent();
                                                                                                                                intent.setClass(context, LoginActivity.class);
                                                                                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                                                                this.context.startActivity(intent);
                                                                                                                            }
                                                                                                                        }

                                                                                                                        // Same five actions that onPreExecute disables. The
                                                                                                                        // button is restored whether the request succeeded
                                                                                                                        // or failed, except when a getsession return ended
                                                                                                                        // the method earlier.
                                                                                                                        if (this.action.equals("register") || this.action.equals("login") || this.action.equals("addeditop") || this.action.equals("updatepass") || this.action.equals("updateregister")) {
                                                                                                                            this.enableButton();
                                                                                                                        }

                                                                                                                        // Hides the operation progress view for these
                                                                                                                        // actions whatever the screen. onPreExecute shows it
                                                                                                                        // only when the context is OperationActivity.
                                                                                                                        if (this.action.equals("addeditop") || this.action.equals("getDataItem") || this.action.equals("getoperations") || this.action.equals("getfieldsop")) {
                                                                                                                            OperationActivity.progressView.setVisibility(View.GONE);
                                                                                                                        }

                                                                                                                        // OperationActivity skips envelope parsing above and
                                                                                                                        // gets the response through its listener here, after
                                                                                                                        // the error display.
                                                                                                                        if (this.getActivityName().equals("OperationActivity")) {
                                                                                                                            this.resultListener.onResponse(response, this.action, servedLocallyFlag);
                                                                                                                        }
                                                                                                                    }

                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }

                                                                                        }
                                                                                    }
                                                                                }
                                                                            }

                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                }
                                            }

                                        }
                                    }

                                }
                            }
                        }

                    }
                }
            }
        }
    }
    
    /**
     * The cast works only when the array given to execute is itself a String[]. Loose strings
     * passed to a raw AsyncTask arrive wrapped in an Object[], so callers pass a String array, for
     * example execute(new String[]{"login"}). The first element becomes the method in sendRequest.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return this.fetchData((String[]) params);
    }
    
    /**
     * Runs on the main thread. The result is always the String built by fetchData.
     */
    @Override
    protected void onPostExecute(Object response) {
        this.handleResult((String) response);
    }

    /**
     * Runs on the main thread before the background step. It shows the loader and switches
     * screen-specific views into their loading state. handleResult reverses these changes.
     */
    @Override
    protected void onPreExecute () {
        super.onPreExecute();
        // No loader is shown when the parameters contain baseUrl or ispercent.
        if(!this.params.containsKey("baseUrl") && !this.params.containsKey("ispercent")) {
            loadingGif = ApiUtil.showLoader(this.context);
        }

        // The progress view is shown only when the context is OperationActivity, but the form view
        // below is hidden for three of these actions whatever the screen.
        if((this.action.equals("addeditop") || this.action.equals("getDataItem") || this.action.equals("getoperations")  || this.action.equals("getfieldsop")) && this.getActivityName().equals("OperationActivity")) {
            OperationActivity.progressView.setVisibility(View.VISIBLE);
        }

        if(this.action.equals("getDataItem") || this.action.equals("getoperations")  || this.action.equals("getfieldsop")){
            OperationActivity.formView.setVisibility(View.GONE);
        }
        // The button label comes from getStatusLabels, which reads this.action, so action must
        // already hold the caller's value here.
        if(this.action.equals("register") || this.action.equals("login") || this.action.equals("addeditop") || this.action.equals("updatepass") || this.action.equals("updateregister")){
            this.disableButton();
        }

        // Clears any error left from an earlier MainActivity list request before a new load or
        // loadmore.
        if(this.getActivityName().equals("MainActivity") && (this.action.equals("load") || this.action.equals("loadmore"))){
            MainActivity.errorText.setVisibility(View.GONE);
            MainActivity.errorText.setText("");
        }

        // A full load and a loadmore use different indicators.
        if(this.getActivityName().equals("MainActivity") && this.action.equals("load")){
            MainActivity.runBackText.setVisibility(View.VISIBLE);
        }

        if(this.getActivityName().equals("MainActivity") && this.action.equals("loadmore")){
            MainActivity.loadMoreText.setVisibility(View.VISIBLE);
        }

        // handleResult hides this view again for every loaddetail result.
        if(this.action.equals("loaddetail")){
            DetailActivity.backView.setVisibility(View.VISIBLE);
        }

        if(this.action.equals("getopsmain")){
        }

        // ChatActivity's static views are updated from whatever screen started the task, so
        // ChatActivity must have set them up before a message action runs.
        if(this.action.equals("getmsgs")){
            ChatActivity.loadingView.setVisibility(View.VISIBLE);
            ChatActivity.emptyView.setVisibility(View.GONE);
        }

        if(this.action.equals("getmoremsgs")){
            ChatActivity.loadMoreView.setVisibility(View.VISIBLE);
            ChatActivity.emptyView.setVisibility(View.GONE);
        }

        // The send button stays disabled after sendmsg. This class does not turn it back on: the
        // result goes to resultListener.
        if(this.action.equals("sendmsg")){
            ChatActivity.sendButton.setClickable(false);
            ChatActivity.sendButton.setEnabled(false);
        }
    }
}
