package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One paragraph of the EULA text: an HTML header and an HTML body.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EulaParagraph {

    private String header;
    private String content;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
