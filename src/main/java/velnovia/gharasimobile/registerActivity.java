package velnovia.gharasimobile;

/**
 * Registration. EditProfile is the registration form when logged out, so this is EditProfile under
 * the name ServerTask uses for the register button labels; registerActivity.setResultText is the
 * inherited static.
 */
public class registerActivity extends EditProfile {
}
