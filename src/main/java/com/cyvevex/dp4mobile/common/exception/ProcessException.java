/*
 * Checked exception with no fields or constructors of its own.
 */
package com.cyvevex.dp4mobile.common.exception;

public class ProcessException extends Exception {
}
