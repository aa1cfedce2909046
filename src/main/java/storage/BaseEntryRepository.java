/*
 * Provides the entry persistence steps shared by repository backends, which supply persistEntries
 * and the by-id lookups. Saving stamps $createdOn, $timestamp and a $info block of request details
 * on each map, calls the overridable addToChannel hook, then hands the list to persistEntries.
 * saveEntries persists as updates only, while processEntriesWithOptions persists without that
 * restriction. populateMetadata derives, per entry, sorted lists of attachment ids, value
 * references and lookup references from the table's column types. It writes them back into the
 * entry under $attachments, $references and $lookups.
 */
package storage;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.form.RelationFilter;
import app.mode.RunMode;
import app.request.RequestContext;
import column.definition.DataTypeRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base Entry Repository to provide common logic for all implementations.
 *
 */
public abstract class BaseEntryRepository implements EntryRepository {
  protected final Logger log = LoggerFactory.getLogger(getClass());
  /**
   * One Jackson mapper is shared by all instances and by the static buildValueMap.
   */
  private static ObjectMapper mapper = new ObjectMapper();
  /**
   * Fallback platform for $info when the request context carries none.
   */
  protected final RunMode platform;

  /**
   * Creates a lookup reference map for the given referenced entry id and field.
   */
  private Map buildReferenceEntry(String entryId, String reference) {
    Map<String, String> relation = new LinkedHashMap<String, String>();
    relation.put("reference", entryId);
    relation.put("field", reference);
    return relation;
  }

  private Map buildValueEntry(String entryId, String reference, Object value) {
    return buildValueMap(entryId, reference, value, log);
  }

  public static Map buildValueMap(String entryId, String reference, Object value, Logger log) {
    Map<String, String> relation = new LinkedHashMap<String, String>();
    relation.put("id", entryId);
    relation.put("field", reference);
    try {
      // The value is stored as its JSON text, so the string abc becomes "abc" with quotes and 42
      // becomes 42, while null becomes an empty string. If serialization fails, the value key is
      // left out and only an error is logged.
      relation.put("value", value != null ? mapper.writeValueAsString(value) : "");
    } catch (JsonProcessingException e) {
      log.error("Serialization error", e);
    }
    return relation;
  }

  public BaseEntryRepository(RunMode platform) {
    this.platform = platform;
  }

  @Override
  public void saveEntries(List entries, RequestContext ctx) {
    if (entries.isEmpty()) {
      return;
    }

    addActionInfos(entries, ctx);

    log.trace("save entries");
    // Passes true as updateOnly, unlike processEntriesWithOptions.
    persistEntries(entries, true);
    log.trace("entries saved");
  }

  @Override
  public Map getEntry(String entryId) {
    return getEntryById(entryId);
  }

  /**
   * Returns whether processing the entry yielded an empty result.
   */
  public boolean isNoOpEntry(Map entry, RequestContext ctx, boolean skipTimestamp) {
    // Runs the full processEntries path, so the entry is stamped and persisted; the result is true
    // when persistEntries returns null or an empty list.
    return CollectionUtils.isEmpty(processEntries(Collections.singletonList(entry), ctx, skipTimestamp));
  }

  @Override
  public List processEntries(List entries, RequestContext ctx, boolean skipTimestampMillis) {
    return processEntriesWithOptions(entries, ctx, false, skipTimestampMillis);
  }

  protected abstract List persistEntries(List entries, boolean updateOnly);

  @Override
  public List getEntries(Collection entryIds) {
    return getEntriesByIds(entryIds);
  }

  /**
   * Collects the attachment ids, references and lookups of each entry into its metadata.
   */
  @Override
  public void populateMetadata(Table t, List<Map<String, Object>> entries) {
    for (Map entry : entries) {
      Set<String> attachments = new TreeSet<String>();
      // Sorted sets order the output and collapse maps with the same id and field, or the same
      // reference and field, keeping the first one added.
      Collection<Map> upperLevelReferences = new TreeSet<Map>(idFieldComparator);
      Collection<Map> lookupReferences = new TreeSet<Map>(referenceFieldComparator);
      for (Column c : t.getColumns()) {
        if ("pictures".equals(c.getDataTypeDefinitionId()) || "audio".equals(c.getDataTypeDefinitionId())
            || "video".equals(c.getDataTypeDefinitionId()) || "signature".equals(c.getDataTypeDefinitionId())
            || "documents".equals(c.getDataTypeDefinitionId())) {
          // Values of file-like columns are lists of file maps; a missing value counts as empty,
          // and files without an id are skipped.
          List<Map> files = ListUtils.emptyIfNull((List) entry.get(c.getField()));
          for (Map file : files) {
            if (file.get("id") != null) {
              String attachmentId = (String) file.get("id");
              attachments.add(attachmentId);
            }
          }

        } else if ("pointer".equals(c.getDataTypeDefinitionId())) {
          Map fileRef = (Map) entry.get(c.getField());
          if (fileRef != null) {
            // A pointer yields one value reference with the pointed id, the column field and the
            // JSON of its value.
            upperLevelReferences.add(buildValueEntry((String) fileRef.get("id"), c.getField(), fileRef.get("value")));
            if (DataTypeRegistry.isFileColumn(c)) {
              // For file columns, each original map that has an id also becomes a reference under
              // field.original, so a column photo with one original gives entries for both photo
              // and photo.original.
              if (fileRef.get("original") instanceof List && ((List) (fileRef.get("original"))).size() > 0) {
                for (Object origin : (List) fileRef.get("original")) {
                  if (origin instanceof Map) {
                    Map originMap = (Map) origin;
                    if (originMap.containsKey("id")) {
                      upperLevelReferences.add(buildValueEntry((String) originMap.get("id"), c.getField() + ".original", origin));
                    }
                  }
                }
              }
            }
          }

        } else if ("assignment".equals(c.getDataTypeDefinitionId())) {
          // Each assignment in the list becomes a value reference built from its id and name.
          Collection<Map> assignments = CollectionUtils.emptyIfNull((List) entry.get(c.getField()));
          for (Map assignmentReference : assignments) {
            upperLevelReferences.add(
                buildValueEntry((String) assignmentReference.get("id"), c.getField(), assignmentReference.get("name")));
            if (DataTypeRegistry.isFileColumn(c)) {
              if (assignmentReference.get("original") instanceof List && ((List) (assignmentReference.get("original"))).size() > 0) {
                for (Object origin : (List) assignmentReference.get("original")) {
                  if (origin instanceof Map) {
                    Map originMap = (Map) origin;
                    if (originMap.containsKey("id")) {
                      upperLevelReferences.add(buildValueEntry((String) originMap.get("id"), c.getField() + ".original", origin));
                    }
                  }
                }
              }
            }
          }

        } else if ("lookup".equals(c.getDataTypeDefinitionId())) {

          Map colSettings = c.getSettings();
          RelationFilter relationFilter = new RelationFilter(colSettings);
          log.debug("Lookup Column {} isValue {} isWeak {}", c.getName(), relationFilter.isValueBased(), relationFilter.isWeak());
          // Only relations that aren't value-based produce lookup references; value-based lookups
          // add nothing here.
          if (!relationFilter.isValueBased()) {
            Map lookupEntry = (Map) entry.get(c.getField());
            if (lookupEntry != null) {

              Object refId = lookupEntry.get("reference");
              Object value = lookupEntry.get("value");
              log.debug("Lookup Reference Id {} and Value {} where relation is 'value'", refId, value);
              if (refId != null) {
                if (relationFilter.isValueBased()) {
                  lookupEntry.put("value", value);
                  lookupEntry.remove("reference");
                } else {
                  // The reference id is turned into text and paired with the column field.
                  lookupReferences.add(buildReferenceEntry(refId.toString(), c.getField()));
                }
              }
            }
          }
        }
      }

      // The sets are copied to lists in comparator order, replacing any earlier metadata under
      // these keys.
      entry.put("$lookups", new ArrayList(lookupReferences));
      entry.put("$references", new ArrayList(upperLevelReferences));
      entry.put("$attachments", new ArrayList(attachments));
    }
  }

  /**
   * Orders {@link Map} entries by reference, then by field.
   */
  private static final Comparator referenceFieldComparator = new Comparator() {
    @Override
    public int compare(Object o1, Object o2) {
      return compareMaps((Map) o1, (Map) o2);
    }

    public int compareMaps(Map o1, Map o2) {
      // ObjectUtils.compare puts a null before any non-null value, so maps lacking the key sort
      // first.
      int result = ObjectUtils.compare((String) o1.get("reference"), (String) o2.get("reference"));
      if (result == 0) {
        // differentiate references to the same target by field
        result = ObjectUtils.compare((String) o1.get("field"), (String) o2.get("field"));
      }
      return result;
    }
  };

  /**
   * Orders {@link Map} entries by id, then by field.
   */
  private static final Comparator idFieldComparator = new Comparator() {
    @Override
    public int compare(Object o1, Object o2) {
      return compareMaps((Map) o1, (Map) o2);
    }

    public int compareMaps(Map o1, Map o2) {
      int result = ObjectUtils.compare((String) o1.get("id"), (String) o2.get("id"));
      if (result == 0) {
        // differentiate references to the same id by field, such as <field> and <field>.original
        result = ObjectUtils.compare((String) o1.get("field"), (String) o2.get("field"));
      }
      return result;
    }
  };

  /**
   * Adds action info (platform, actor, comment, time) to the entry.
   */
  protected void addActionInfo(Map e, RequestContext ctx) {
    Map accInfo = new HashMap();
    // The context's platform wins; the repository's RunMode is only the fallback.
    accInfo.put("platform", ctx.getPlatform() != null ? ctx.getPlatform() : this.platform);
    accInfo.put("actor", ctx.getActor());
    accInfo.put("actorId", ctx.getActorId());
    accInfo.put("comment", ctx.getComment());
    // The time is the wall clock at stamping, not the context's time, and the whole $info map
    // replaces any earlier one.
    accInfo.put("time", System.currentTimeMillis());
    e.put("$info", accInfo);
  }

  protected void addToChannel(Map e) {
    // no-op by default
  }

  /**
   * Adds the time millis and action info (user, timestamp etc.)
   *
   * @param entries
   */
  protected void addActionInfos(List entries, RequestContext ctx) {
    for (Map e : (List<Map>) entries) {
      // Every entry gets the context's time as $timestamp, overwriting any existing one, while
      // $createdOn is set only when absent.
      long millis = ctx.getTimeMillis();
      if (e.get("$createdOn") == null) {
        e.put("$createdOn", millis);
      }
      e.put("$timestamp", millis);
      log.trace("add action info");
      addActionInfo(e, ctx);
      log.trace("add to channel");
      // Runs after $info is set, so an overriding hook sees the fully stamped entry.
      addToChannel(e);
    }
  }

  /**
   * Save multiple entries with options.
   */
  public List processEntriesWithOptions(List<Map> entries, RequestContext ctx, boolean noop, boolean skipTimestampMillis) {
    if (entries.isEmpty()) {
      return Collections.emptyList();
    }
    /**
     * <code>$timestamp</code> is set here if not already set or if requested by the flag; otherwise the existing one is kept.
     */
    for (Map e : entries) {
      // Unlike addActionInfos, these stamps come from the wall clock rather than the context. Each
      // call reads the clock anew, so $createdOn and $timestamp can differ slightly.
      if (e.get("$createdOn") == null) {
        e.put("$createdOn", System.currentTimeMillis());
      }
      if (e.get("$timestamp") == null || skipTimestampMillis) {
        e.put("$timestamp", System.currentTimeMillis());
      }
      // With noop set, any existing $info is left untouched.
      if (!noop) {
        addActionInfo(e, ctx);
      }
      addToChannel(e);
    }
    return persistEntries(entries, false);
  }
}
