package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ResponseListener;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Messages of one operation (extras opitem_id and operation_name). ServerTask's onPreExecute
 * shows and hides these static views for getmsgs, getmoremsgs and sendmsg, and its generic branch
 * passes the message replies to the listener.
 * Compile-only form for now: it has the members the rest of the code uses and no screen yet.
 */
public class ChatActivity extends AppCompatActivity implements ResponseListener {
    public static View loadingView;
    public static View emptyView;
    public static View loadMoreView;
    public static View sendButton;

    @Override
    public void onResponse(String response, String action, String... extra) {
    }

    @Override
    public void onStatus(String status, String action) {
    }
}
