package velnovia.gharasimobile;

/**
 * The site page from the nav menu: the WebActivity1 screen, opened without a "url" extra.
 */
public class WebActivity extends WebActivity1 {
}
