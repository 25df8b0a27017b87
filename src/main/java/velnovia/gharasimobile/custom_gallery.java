package velnovia.gharasimobile;

import android.support.v7.app.AppCompatActivity;

/**
 * Picture picker for EditProfile (startActivityForResult, request 1). It must return RESULT_OK
 * with the String extra "data": the chosen file paths joined by "|".
 * Compile-only form for now: it has the members the rest of the code uses and no screen yet.
 */
public class custom_gallery extends AppCompatActivity {
}
