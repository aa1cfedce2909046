/*
 * Carries SMTP connector settings as four untyped values and copies them into the settings map
 * under keys ending in Format, with no defaulting or conversion. The type name given to the base
 * class is smtpConnector.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Root;

@Root(strict = false)
public class SmtpColumnType extends DefaultColumnType {

    /**
     * Unlike the other column types, these fields are plain Object values with no XML element
     * annotation and are read and written through the getters and setters.
     */
    private Object authOption;

    private Object hostName;

    private Object port;

    private Object sslOption;

    public SmtpColumnType() {
        super("smtpConnector");
    }

    @Override
    protected Map<String, Object> getSettings(final ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();

        // Key names differ from field names: hostName becomes hostFormat, port becomes portFormat,
        // and so on. Null fields are stored as null entries.
        result.put("hostFormat", hostName);
        result.put("portFormat", port);
        result.put("sslFormat", sslOption);
        result.put("authFormat", authOption);

        return result;
    }

    public Object getAuthOption() {
        return authOption;
    }

    public Object getHostName() {
        return hostName;
    }

    public Object getPort() {
        return port;
    }

    public Object getSslOption() {
        return sslOption;
    }

    public void setAuthOption(Object authOption) {
        this.authOption = authOption;
    }

    public void setHostName(Object hostName) {
        this.hostName = hostName;
    }

    public void setPort(Object port) {
        this.port = port;
    }

    public void setSslOption(Object sslOption) {
        this.sslOption = sslOption;
    }
}
