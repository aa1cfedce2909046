/*
 * Abstract base for table menu entries that also carry a file type and an upload type, both
 * required attributes; subclasses call setTypeOnItem to copy them onto the TableDataMenuItem they
 * build.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableDataMenuItem;

import org.simpleframework.xml.Attribute;

public abstract class TableDataMenuType extends TableMenuType {

    @Attribute(name = "fileType", required = true)
    private String fileType;

    @Attribute(name = "uploadType", required = true)
    private String uploadType;

    /**
     * Sets only these two values; label, names and rowContexts are filled by toTableMenuItem in
     * TableMenuType.
     */
    protected void setTypeOnItem(TableDataMenuItem newTableMenuItem) {
        newTableMenuItem.setUploadType(this.getUploadType());
        newTableMenuItem.setFileType(this.getFileType());
    }

    public String getFileType() {
        return fileType;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }
}
