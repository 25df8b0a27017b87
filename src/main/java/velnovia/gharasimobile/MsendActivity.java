package velnovia.gharasimobile;

/**
 * Send money. It receives the same op_id/op_name/op_fields extras as OperationActivity, so it is
 * that server-defined operation form under the name ServerTask routes to the listener and that the
 * action bar's "sendmoney" refresh casts to. refreshMyData and onResponse are inherited.
 */
public class MsendActivity extends OperationActivity {
}
