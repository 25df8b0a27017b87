package velnovia.gharasimobile;

import android.support.v7.app.AppCompatActivity;

/**
 * Update screen, opened by MainActivity.openUpdate when a reply says expiredversion, and from
 * the nav menu.
 * Compile-only form for now: it has the members the rest of the code uses and no screen yet.
 */
public class UpdateActivity extends AppCompatActivity {
}
