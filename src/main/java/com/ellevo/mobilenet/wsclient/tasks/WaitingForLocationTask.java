/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.ellevo.mobilenet.wsclient.tasks;

public class WaitingForLocationTask
{
}
