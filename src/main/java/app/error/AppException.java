/*
 * Checked exception with no fields or constructors beyond the implicit default.
 */
package app.error;

public final class AppException extends Exception {}
