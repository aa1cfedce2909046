/*
 * Reads a table definition from configuration XML through the Simple XML framework and turns it
 * into a TableTemplate. Because the root is non-strict, unknown attributes and elements are
 * skipped rather than rejected. Optional flags are kept as nullable wrappers, and the is/get
 * accessors resolve null to fixed defaults: encrypt and replicate count as on, while hidden,
 * monitorable and noErasableContent count as off, and mode counts as SMALL_DATA. Columns of 29
 * element kinds land in one list. toTable converts them in list order with the supplied
 * ApplicationContent, alongside the resolved flags and the nested element objects.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.AssignmentColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.AudioColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.BankingColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.CounterColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DateColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DateTimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DateTimeDiffColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.DocumentColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.EmailColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.EnumColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.FrequencyColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.GpsColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.IBeaconColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfDateColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfDateTimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfTextColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.ListOfTimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.LookupColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PhoneColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PictureColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PointerColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.SignatureColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.SmtpColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.StatusColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.TableAuditType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.TextColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.TimeColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.VideoColumnType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.WeekdayColumnType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * Table definition type
 */
@SuppressWarnings("javadoc")
@Root(strict = false)
public class TableType
{
    /**
     * Optional nested element that stays null when absent; toTable hands it to the template's
     * setter without inspecting it.
     */
    @Element(name = "allowedAcls", required = false)
    private AllowedAccess allowedAcls;

    @Element(name = "audit", required = false)
    private TableAuditType audit;

    /**
     * Optional attribute copied to the template by toTable; nothing here checks it against mode or
     * the column list.
     */
    @Attribute(name = "bigDataFilterColumn", required = false)
    private String bigDataFilterColumn;

    /**
     * Kept as Boolean so an absent attribute can be told apart from false; isEncrypt turns null
     * into true, so only encrypt="false" switches encryption off.
     */
    @Attribute(name = "encrypt", required = false)
    protected Boolean encrypt;

    /**
     * Null and false both make isHidden return false; only an explicit true hides the table.
     */
    @Attribute(name = "hidden", required = false)
    protected Boolean hidden;

    /**
     * Used by toTable as the template's name, while the name attribute serves only as a lookup key
     * for translated labels.
     */
    @Attribute(name = "id", required = false)
    protected String id;

    @Element(name = "mapPopup", required = false)
    protected MapPopupType mapPopup;

    /**
     * An absent mode resolves to SMALL_DATA in getMode, so the template is marked big-data only
     * when this is BIG_DATA.
     */
    @Attribute(name = "mode", required = false)
    protected TableMode mode;

    /**
     * Private but settable through setMonitorable, which accepts null; isMonitorable reads null as
     * false.
     */
    @Attribute(name = "monitorable", required = false)
    private Boolean monitorable;

    /**
     * Passed to ApplicationContent.getI18nResourceValues in toTable, and is null there when the
     * attribute is absent.
     */
    @Attribute(name = "name", required = false)
    protected String name;

    /**
     * Only an explicit true makes isNoErasableContent return true.
     */
    @Attribute(name = "noErasableContent", required = false)
    protected Boolean noErasableContent;

    @Element(name = "recordDataAccessFilter", required = false)
    private RecordDataAccessFilterType recordDataAccessFilter;

    @Element(name = "recordRoleAccessFilter", required = false)
    private RecordRoleAccessFilterType recordRoleAccessFilter;

    @Element(name = "recordUserAccessFilter", required = false)
    protected RecordUserAccessFilterType recordUserAccessFilter;

    /**
     * Consulted only while replicateFromServer is null; in that case null or true means full
     * replication and false means none.
     */
    @Attribute(name = "replicate", required = false)
    protected Boolean replicate;

    /**
     * Takes precedence over replicate in both getReplicateFromServer and isReplicate whenever it
     * is non-null.
     */
    @Attribute(name = "replicateFromServer", required = false)
    protected TableReplication replicateFromServer;

    @Element(name = "tableMenus", required = false)
    protected TableMenusType tableMenus;

    /**
     * Bound to the XML element named ssoUser, not userSynchronization, and passed to the template
     * as its SSO user synchronization setting.
     */
    @Element(name = "ssoUser", required = false)
    protected UserSynchronizationType userSynchronization;

    /**
     * Each entry name selects the column class to instantiate. Inline means the column elements
     * sit directly inside the table element with no wrapper element, and all of them collect into
     * this one list. A new column kind needs its own entry here, with its element name and class.
     */
    @ElementListUnion
            ({
                    @ElementList(entry = "columnText", type = TextColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnListOfText", type = ListOfTextColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnNumber", type = NumberColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnDate", type = DateColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnListOfDate", type = ListOfDateColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnTime", type = TimeColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnListOfTime", type = ListOfTimeColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnDateTime", type = DateTimeColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnListOfDateTime", type = ListOfDateTimeColumnType.class, inline = true,
                            required = false, empty = false),
                    @ElementList(entry = "columnWeekDay", type = WeekdayColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnEmail", type = EmailColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnPhoneNumber", type = PhoneColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnGps", type = GpsColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnStatus", type = StatusColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnPicture", type = PictureColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnSignature", type = SignatureColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnVideo", type = VideoColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnAudio", type = AudioColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnDocument", type = DocumentColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnPointer", type = PointerColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnAssignment", type = AssignmentColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnIBeacon", type = IBeaconColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnDateTimeDiff", type = DateTimeDiffColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnEnum", type = EnumColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnCounter", type = CounterColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnFrequency", type = FrequencyColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnBanking", type = BankingColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnSmtp", type = SmtpColumnType.class, inline = true, required = false,
                            empty = false),
                    @ElementList(entry = "columnLookup", type = LookupColumnType.class, inline = true, required = false,
                            empty = false)
            })
    protected List<BaseColumnType> columns = new ArrayList<BaseColumnType>();

    /**
     * Stays -1 when the attribute is absent, because the field initializer is kept. toTable passes
     * on whatever value is here, including -1, or null if it was set through setHistoricize.
     */
    @Attribute(name = "historicize", required = false)
    protected Integer historicize = -1;

    public TableMode getMode()
    {
        // Resolves a missing mode attribute to SMALL_DATA, so callers never see null from this
        // getter.
        return ObjectUtils.defaultIfNull(mode, TableMode.SMALL_DATA);
    }

    public TableReplication getReplicateFromServer()
    {
        // Resolution traced: with replicateFromServer set to NONE, NONE is returned whatever
        // replicate holds. With replicateFromServer absent, replicate false gives NONE, while
        // replicate true or absent gives ALL.
        return ObjectUtils.defaultIfNull(replicateFromServer, Boolean.FALSE.equals(replicate) ? TableReplication.NONE
                : TableReplication.ALL);
    }

    /**
     * Gets the value of the encrypt property.
     */
    public boolean isEncrypt()
    {
        // Null and TRUE both yield true; only Boolean.FALSE yields false, so encryption is on by
        // default.
        return !Boolean.FALSE.equals(encrypt);
    }

    /**
     * Gets the value of the hidden property.
     *
     */
    public boolean isHidden()
    {
        // Boolean.TRUE.equals accepts null, so an absent attribute reads as false.
        return Boolean.TRUE.equals(hidden);
    }

    public boolean isMonitorable()
    {
        return Boolean.TRUE.equals(monitorable);
    }

    /**
     * Gets the value of the noErasableContent property.
     */
    public boolean isNoErasableContent()
    {
        return Boolean.TRUE.equals(noErasableContent);
    }

    /**
     * Gets the value of the replicate property.
     */
    public boolean isReplicate()
    {
        // An explicit replicateFromServer wins and yields true only for ALL, so NONE or any other
        // value yields false. Otherwise null or true in replicate yields true. In every case the
        // result equals getReplicateFromServer() == TableReplication.ALL.
        return this.replicateFromServer != null ? this.replicateFromServer == TableReplication.ALL
                : !Boolean.FALSE.equals(replicate);
    }

    /**
     * Sets the value of the encrypt property.
     */
    public void setEncrypt(boolean value)
    {
        // Stores a boxed non-null value, so after this call the default no longer applies and
        // isEncrypt returns exactly the given value.
        this.encrypt = value;
    }

    /**
     * Sets the value of the hidden property.
     */
    public void setHidden(boolean value)
    {
        this.hidden = value;
    }

    /**
     * Sets the value of the noErasableContent property.
     */
    public void setNoErasableContent(boolean value)
    {
        this.noErasableContent = value;
    }

    /**
     * Sets the value of the replicate property.
     */
    public void setReplicate(boolean value)
    {
        // Has no visible effect on isReplicate or getReplicateFromServer while replicateFromServer
        // is non-null, since that field takes precedence.
        this.replicate = value;
    }

    /**
     * Converting method into table entity.
     *
     * @param applicationContent application content
     * @return table definition
     */
    public TableTemplate toTable(final ApplicationContent applicationContent)
    {
        // Builds a new template on each call and fills it only through setters, using the resolved
        // values from this object's accessors.
        final TableTemplate tableTemplate = new TableTemplate();

        // The id attribute, not name, becomes the template name; name instead keys the translated
        // labels fetched from the application content.
        tableTemplate.setName(getId());
        tableTemplate.setNameI18n(applicationContent.getI18nResourceValues(getName()));
        tableTemplate.setNoErasableContent(isNoErasableContent());
        // The replication setting is mapped to the entity enum through its string value, not by
        // constant name.
        tableTemplate.setReplicationType(TableReplicationType.fromValue(getReplicateFromServer().value()));
        tableTemplate.setHidden(isHidden());
        // Any mode other than BIG_DATA, including the SMALL_DATA default, yields false.
        tableTemplate.setBigData(getMode() == TableMode.BIG_DATA);

        // The list is sized to the column count and installed first. The loop below then fills it
        // through the template's getter, keeping the order of the columns list.
        tableTemplate.setColumns(new ArrayList<>(columns.size()));

        for (BaseColumnType columnDefinition : columns)
        {
            // Each column converts itself with the same application content; a null entry in
            // columns would throw a NullPointerException here.
            tableTemplate.getColumns().add(columnDefinition.toColumn(applicationContent));
        }

        tableTemplate.setSsoUserSynchronization(getUserSynchronization());

        tableTemplate.setMapPopup(getMapPopup());

        tableTemplate.setEncrypt(isEncrypt());

        tableTemplate.setRecordUserAccessFilter(getRecordUserAccessFilter());
        tableTemplate.setRecordDataAccessFilter(getRecordDataAccessFilter());
        tableTemplate.setRecordRoleAccessFilter(getRecordRoleAccessFilter());

        tableTemplate.setTableMenus(getTableMenus());

        // Passes -1 through when the attribute was absent; no translation of the value happens
        // here.
        tableTemplate.setHistoricize(getHistoricize());

        tableTemplate.setBigDataFilterColumn(getBigDataFilterColumn());

        // A null monitorable becomes false through isMonitorable.
        tableTemplate.setMonitorable(isMonitorable());

        tableTemplate.setAudit(getAudit());

        tableTemplate.setAllowedAcls(getAllowedAcls());

        return tableTemplate;
    }

    public AllowedAccess getAllowedAcls()
    {
        return allowedAcls;
    }

    public TableAuditType getAudit()
    {
        return audit;
    }

    public String getBigDataFilterColumn()
    {
        return bigDataFilterColumn;
    }

    /**
     * Gets columns definition.
     *
     * @return columns definition
     */
    public List<BaseColumnType> getColumns()
    {
        // Returns the live list, so callers that add or remove entries change what a later toTable
        // converts.
        return columns;
    }

    public Integer getHistoricize()
    {
        // Returns -1 when the attribute was not set in the XML, or null if setHistoricize(null)
        // was called.
        return historicize;
    }

    public String getId()
    {
        return id;
    }

    public MapPopupType getMapPopup()
    {
        return mapPopup;
    }

    public String getName()
    {
        return name;
    }

    public RecordDataAccessFilterType getRecordDataAccessFilter()
    {
        return recordDataAccessFilter;
    }

    public RecordRoleAccessFilterType getRecordRoleAccessFilter()
    {
        return recordRoleAccessFilter;
    }

    public RecordUserAccessFilterType getRecordUserAccessFilter()
    {
        return recordUserAccessFilter;
    }

    public TableMenusType getTableMenus()
    {
        return tableMenus;
    }

    public UserSynchronizationType getUserSynchronization()
    {
        return userSynchronization;
    }

    public void setAllowedAcls(AllowedAccess allowedAcls)
    {
        this.allowedAcls = allowedAcls;
    }

    public void setAudit(TableAuditType audit)
    {
        this.audit = audit;
    }

    public void setBigDataFilterColumn(String bigDataFilterColumn)
    {
        this.bigDataFilterColumn = bigDataFilterColumn;
    }

    public void setHistoricize(Integer historicize)
    {
        this.historicize = historicize;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setMapPopup(MapPopupType mapPopup)
    {
        this.mapPopup = mapPopup;
    }

    /**
     * Passing null restores the SMALL_DATA default seen through getMode.
     */
    public void setMode(TableMode mode)
    {
        this.mode = mode;
    }

    /**
     * Accepts null, which isMonitorable reads as false.
     */
    public void setMonitorable(Boolean monitorable)
    {
        this.monitorable = monitorable;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setRecordDataAccessFilter(RecordDataAccessFilterType recordDataAccessFilter)
    {
        this.recordDataAccessFilter = recordDataAccessFilter;
    }

    public void setRecordRoleAccessFilter(RecordRoleAccessFilterType recordRoleAccessFilter)
    {
        this.recordRoleAccessFilter = recordRoleAccessFilter;
    }

    public void setRecordUserAccessFilter(RecordUserAccessFilterType recordUserAccessFilter)
    {
        this.recordUserAccessFilter = recordUserAccessFilter;
    }

    /**
     * Passing null restores the fallback on the replicate flag in both getReplicateFromServer and
     * isReplicate.
     */
    public void setReplicateFromServer(TableReplication replicateFromServer)
    {
        this.replicateFromServer = replicateFromServer;
    }

    public void setUserSynchronization(UserSynchronizationType userSynchronization)
    {
        this.userSynchronization = userSynchronization;
    }
}
