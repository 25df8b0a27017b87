/*
 * Shows an operation's message list and lets the user post to it. Loading and sending both go
 * through ServerTask with this activity as listener and isserver "1". onResponse re-enables the
 * send controls, then either lists the messages through MessageAdapter or, after a send, clears
 * the field and fetches the whole list again. The views are static so that ServerTask can reach
 * them while a request runs.
 */
package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.MessageAdapter;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.adapter.ServerTask;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Messages of one operation (extras opitem_id and operation_name). ServerTask's onPreExecute
 * shows and hides these static views for getmsgs, getmoremsgs and sendmsg, and its generic branch
 * passes the message replies to the listener, which sets them back. Deleting a message is
 * MessageAdapter's (android/delMsg).
 */
public class ChatActivity extends AppCompatActivity implements ResponseListener {
    /**
     * onCreate sets loadingView, emptyView and sendButton; loadMoreView is not assigned in this
     * class.
     */
    public static View loadingView;
    public static View emptyView;
    public static View loadMoreView;
    public static View sendButton;
    private ListView listView;
    private EditText messageField;
    private String opitemId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        opitemId = getIntent().getStringExtra("opitem_id");
        setTitle(getIntent().getStringExtra("operation_name"));
        loadingView = findViewById(R.id.txtloadmsgs);
        emptyView = findViewById(R.id.txtemptymsgs);
        sendButton = findViewById(R.id.btnsendmsg);
        listView = (ListView) findViewById(R.id.listmsgs);
        messageField = (EditText) findViewById(R.id.fieldmsg);
        loadMessages();
    }

    private void loadMessages() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("opitem_id", opitemId);
        params.put("isserver", "1");
        ServerTask task = new ServerTask(this, params, null, null, "getmsgs");
        task.resultListener = this;
        task.execute(ApiUtil.makePair("android/getMsgs", "POST"));
    }

    /**
     * The send button's android:onClick.
     */
    public void sendMessage(View view) {
        // The text is sent as typed, and the field is cleared only once the reply has no error.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("opitem_id", opitemId);
        params.put("msg_text", messageField.getText().toString());
        params.put("isserver", "1");
        ServerTask task = new ServerTask(this, params, null, null, "sendmsg");
        task.resultListener = this;
        task.execute(ApiUtil.makePair("android/sendMsg", "POST"));
    }

    @Override
    public void onResponse(String response, String action, String... extra) {
        // Done first, for every reply, so a failed or unreadable reply still leaves the send
        // button usable.
        loadingView.setVisibility(View.GONE);
        sendButton.setClickable(true);
        sendButton.setEnabled(true);
        try {
            JSONObject object = new JSONObject(response);
            String error = object.getString("error");
            if (!error.equals("")) {
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            } else if (action.equals("getmsgs")) {
                ArrayList<HashMap<String, String>> rows = ApiUtil.jsonToList(object);
                // A reply with no rows is treated as an empty list, so the adapter is still set
                // and the empty note shows.
                if (rows == null) {
                    rows = new ArrayList<HashMap<String, String>>();
                }
                listView.setAdapter(new MessageAdapter(this, R.layout.item_chat, rows));
                emptyView.setVisibility(rows.size() == 0 ? View.VISIBLE : View.GONE);
            } else if (action.equals("sendmsg")) {
                messageField.setText("");
                // The whole list is requested again rather than the message being added locally,
                // so the new row comes from the server reply.
                loadMessages();
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطأ اثناء قراءة البيانات", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Status updates from ServerTask are ignored here.
     */
    @Override
    public void onStatus(String status, String action) {
    }
}
