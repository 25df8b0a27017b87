package velnovia.gharasimobile;

import velnovia.gharasimobile.adapter.ResponseListener;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Form for one operation (extras op_id, op_name, op_fields, or opitem_id to edit). ServerTask
 * routes its replies to the listener (twice: once routed, once from the generic branch), writes
 * resultText for addeditop, shows progressView and hides formView while loading, and for
 * getDataItem stores the row in operationValues and calls fillFields on a new instance, so
 * fillFields may only use statics. The action bar refresh uses action "submit".
 * Compile-only form for now: it has the members the rest of the code uses and no screen yet.
 */
public class OperationActivity extends AppCompatActivity implements ResponseListener {
    public static TextView resultText;
    public static HashMap<String, String> operationValues;
    public static View progressView;
    public static View formView;

    public void fillFields(HashMap<String, String> row) {
    }

    @Override
    public void onResponse(String response, String action, String... extra) {
    }

    @Override
    public void onStatus(String status, String action) {
    }

    /**
     * Called by the action bar's refresh label (ApiUtil.setupActionBar).
     */
    public void refreshMyData() {
    }
}
