package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Modification request which contains data needed for a generation of a report
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportGeneratorRequest extends ModificationRequest {

    /** Request name */
    public static final String SUB_TYPE = "reportGenerator";

    /** Report ID field */
    public static final String PARAM_REPORT_ID = "reportId";

    /** Params field */
    public static final String PARAM_PARAM = "params";

    /** Report id */
    @JsonProperty(PARAM_REPORT_ID)
    private String reportId;

    /** Report params */
    @JsonProperty(PARAM_PARAM)
    private String params;

    /**
     * No-arg constructor for JSON. The empty AgUser satisfies the parent constructor.
     */
    private ReportGeneratorRequest() {
        super(new AgUser(), null, false);
    }

    /**
     * Constructor specifying parameters
     *
     * @param reportId The id of the report
     * @param params Report parameters
     * @param user Actor
     * @param device Device
     * @param timecheating Whether time cheating detected
     */
    public ReportGeneratorRequest(final String reportId, final String params, final AgUser user, final String device,
            final boolean timecheating) {
        // The user must not be null.
        super(user, device, timecheating);
        this.reportId = reportId;
        // The parameters are kept as one string and are not parsed here.
        this.params = params;
    }

    public String getParams() {
        return params;
    }

    public String getReportId() {
        return reportId;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }

    public void setParams(final String params) {
        this.params = params;
    }

    public void setReportId(final String reportId) {
        this.reportId = reportId;
    }

}
