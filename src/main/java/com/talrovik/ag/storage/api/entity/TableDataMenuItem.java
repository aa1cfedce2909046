package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

/** Base class for data oriented menu items. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class TableDataMenuItem extends TableMenuItem
{
	/** Menu item file type. */
	private String fileType;

	/** Menu item upload type. */
	private String uploadType;

	/**
	 * Get file type
	 * 
	 * @return File type
	 */
	public String getFileType()
	{
		// NON_NULL on the class leaves unset file and upload types out of the JSON entirely.
		return fileType;
	}

	/**
	 * Get upload type
	 * 
	 * @return Upload type
	 */
	public String getUploadType()
	{
		return uploadType;
	}

	/**
	 * Set file type
	 * 
	 * @param fileType File type
	 */
	public void setFileType(String fileType)
	{
		this.fileType = fileType;
	}

	/**
	 * Set upload type
	 * 
	 * @param uploadType Upload type
	 */
	public void setUploadType(String uploadType)
	{
		this.uploadType = uploadType;
	}
}
