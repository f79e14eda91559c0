package app.ads.core;

/**
 * Extra request settings passed to a RequestConfiguration. The builder passes none.
 */
public final class RequestExtras{

}
