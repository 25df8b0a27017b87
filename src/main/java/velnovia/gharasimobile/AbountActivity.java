package velnovia.gharasimobile;

import android.support.v7.app.AppCompatActivity;

/**
 * About screen: the customer's terms (nav about, LoginActivity, EditProfile terms link).
 * Compile-only form for now: it has the members the rest of the code uses and no screen yet.
 */
public class AbountActivity extends AppCompatActivity {
}
