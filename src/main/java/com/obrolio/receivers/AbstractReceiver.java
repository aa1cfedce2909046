/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.obrolio.receivers;

public abstract class AbstractReceiver {
}
