/*
 * Declares an empty class with no members or behaviour.
 */
package com.seltevo.tukuoroclient;

public class ErrorHandler {
}
