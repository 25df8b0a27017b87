package velnovia.gharasimobile;

import android.support.v7.app.AppCompatActivity;

/**
 * Shows the page given in the String extra "url" (print pages from DailyAdapter, PaymentAdapter
 * and OperationAdapter).
 * Compile-only form for now: it has the members the rest of the code uses and no screen yet.
 */
public class WebActivity1 extends AppCompatActivity {
}
