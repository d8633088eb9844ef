/*
 * Checked exception that declares no members of its own.
 */
package com.ixdezo.api;

public class BailoutException extends Exception
{

}
