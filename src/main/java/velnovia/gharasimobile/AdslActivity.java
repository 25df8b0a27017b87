package velnovia.gharasimobile;

/**
 * Fixed line and ADSL payment. SadadActivity already does this job (its line/adsl service), so this
 * screen is SadadActivity under the name that ServerTask routes to the listener and that the
 * action bar's "adsl" refresh casts to. refreshMyData and onResponse are inherited.
 */
public class AdslActivity extends SadadActivity {
}
