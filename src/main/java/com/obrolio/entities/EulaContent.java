/*
 * EULA text as a title plus a list of paragraphs, each with a header and a body;
 * getFormattedContent flattens them into plain text.
 */
package com.obrolio.entities;

import android.text.Html;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class EulaContent {
    private List<EulaParagraph> content = new ArrayList();
    /**
     * Lets Jackson bind the private field directly.
     */
    @JsonProperty
    private String title;

    public String getFormattedContent() {
        StringBuilder result = new StringBuilder();
        for (EulaParagraph line : this.content) {
            // Html.fromHtml turns markup into text, so the "<br/><br/>" becomes line breaks
            // between header and body; no separator is added between paragraphs.
            result.append(Html.fromHtml(line.getHeader()));
            result.append(Html.fromHtml("<br/><br/>"));
            result.append(Html.fromHtml(line.getContent()));
        }
        return result.toString();
    }

    public List<EulaParagraph> getContent() {
        return this.content;
    }

    public String getTitle() {
        return this.title;
    }

    public void setContent(List<EulaParagraph> content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
