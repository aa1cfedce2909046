/*
 * Holds the attributes of the ssoUser element, read by Simple XML with strict=false so
 * unrecognised attributes are ignored. Every attribute is optional and stored as the raw string
 * from the document, null when absent. The accessors apply no parsing, validation or defaults.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * <p>
 * Java class for UserSynchronizationType complex type.
 */
@SuppressWarnings("javadoc")
@Root(strict = false)
public class UserSynchronizationType
{

    /**
     * Kept as a String rather than a Boolean, so whatever text the attribute holds is stored
     * unchanged and never coerced.
     */
    @Attribute(name = "active", required = false)
    protected String active;

    @Attribute(name = "email", required = false)
    protected String email;

    @Attribute(name = "firstName", required = false)
    protected String firstName;

    @Attribute(name = "gpsColumn", required = false)
    private String gpsColumn;

    @Attribute(name = "lastName", required = false)
    protected String lastName;

    @Attribute(name = "nfc", required = false)
    protected String nfc;

    /**
     * Read from the XML attribute id, so the accessors are named userId while the document says
     * id.
     */
    @Attribute(name = "id", required = false)
    protected String userId;

    public String getActive()
    {
        return active;
    }

    public String getEmail()
    {
        return email;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getGpsColumn()
    {
        return gpsColumn;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getNfc()
    {
        return nfc;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setActive(String active)
    {
        this.active = active;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setGpsColumn(String gpsColumn)
    {
        this.gpsColumn = gpsColumn;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public void setNfc(String nfc)
    {
        this.nfc = nfc;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }
}
