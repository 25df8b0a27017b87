package velnovia.gharasimobile;

/**
 * Yemen Mobile credit and packages. SadadActivity already does this job (its yem service), so this
 * screen is SadadActivity under the name that ServerTask routes to the listener and that the
 * action bar's "paid" refresh casts to. refreshMyData and onResponse are inherited.
 */
public class PaidActivity extends SadadActivity {
}
