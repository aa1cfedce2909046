/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

public abstract class AbstractConfigurationElement
{

}
