/*
 * Lists the document formats a document column may allow. Each constant pairs the MIME type used
 * as its configured and stored value with a single file extension.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValues;
import enums.NamedValue;

import java.util.Collections;
import java.util.List;

public enum DocumentFormat implements NamedValue {

    /**
     * Declaration order is also the sort order DocumentColumnType uses for its stored format list,
     * so reordering constants changes that output. Each extension list is an immutable
     * Collections.singletonList.
     */
    PDF("application/pdf", Collections.singletonList("pdf")), XLS("application/vnd.ms-excel", Collections.singletonList("xls")), CSV(
            "text/csv", Collections.singletonList("csv")), DOC("application/msword", Collections.singletonList("doc")), XLSX(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Collections.singletonList("xlsx")), DOCX(
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", Collections.singletonList("docx")), PPTX(
            "application/vnd.openxmlformats-officedocument.presentationml.presentation", Collections.singletonList("pptx")), PPT(
            "application/vnd.ms-powerpoint", Collections.singletonList("ppt")), XML("text/xml", Collections
            .singletonList("xml")), EML("message/rfc822", Collections.singletonList("eml")), BZ("application/x-bzip",
            Collections.singletonList("bz")), BZ2("application/x-bzip2", Collections.singletonList("bz2")), GZ(
            "application/x-gzip", Collections.singletonList("gz")), ZIP("application/zip", Collections
            .singletonList("zip")), TXT("text/plain", Collections.singletonList("txt")), JSON("text/json", Collections
            .singletonList("json"));

    private final String       value;
    private List<String> extensions;

    DocumentFormat(String v, List<String> extensions) {
        this.value = v;
        this.extensions = extensions;
    }

    /**
     * Looks up a format by its MIME type string through EnumValues, which decides what the true
     * flag means and what an unmatched string returns.
     */
    public static DocumentFormat fromValue(String v) {
        return EnumValues.fromValue(DocumentFormat.class, v, true);
    }

    public List<String> extensions() {
        return extensions;
    }

    @Override
    public String value() {
        return this.value;
    }
}
