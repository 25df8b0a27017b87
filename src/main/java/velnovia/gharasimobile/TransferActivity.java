package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ApiUtil;

import android.os.Bundle;

/**
 * Balance transfer from the deposit ("تحويل رصيد من التأمين", GroupsActivity's label). From a
 * service it receives the same op_id/op_name/op_fields extras as OperationActivity, so it is that
 * server-defined operation form under the name ServerTask routes to the listener and that the
 * action bar's "transfer" refresh casts to. refreshMyData and onResponse are inherited.
 */
public class TransferActivity extends OperationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so this title and the "transfer" refresh action are the last
        // ones applied. That refresh casts back to this class.
        ApiUtil.setupActionBar(this, "تحويل رصيد من التأمين", "transfer");
    }
}
