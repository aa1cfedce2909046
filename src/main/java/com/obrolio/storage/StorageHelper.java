/*
 * Declares no members; being abstract, it cannot be instantiated.
 */
package com.obrolio.storage;

public abstract class StorageHelper {
}
