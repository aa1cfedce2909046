package com.talrovik.ag.storage.api.entity;

/**
 * Abstract with no members, it carries neither state nor behaviour.
 */
public abstract class EntityStubFour
{
	// Stub class
}
