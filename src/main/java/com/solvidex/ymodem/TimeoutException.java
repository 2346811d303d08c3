/*
 * Checked signal that a Timer expired while waiting for a byte.
 */
package com.solvidex.ymodem;

class TimeoutException extends Exception {
}
