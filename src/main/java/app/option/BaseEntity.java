/*
 * Empty serializable base type for entities in this package.
 */
package app.option;

import java.io.Serializable;

public abstract class BaseEntity
        implements Serializable
{
}
