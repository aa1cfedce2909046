/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.talrovik.ag.storage.couch.service.generation;

public abstract class GenerationBase {
}
