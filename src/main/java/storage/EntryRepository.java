/*
 * Declares saving, processing and fetching of entries, which are plain maps, either by a single id
 * or by a collection of ids, and filling entry metadata from a table's columns.
 */
package storage;

import com.talrovik.ag.storage.api.entity.Table;

import app.request.RequestContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface EntryRepository {
  void saveEntries(List entries, RequestContext ctx);

  Map getEntry(String entryId);

  boolean isNoOpEntry(Map entry, RequestContext ctx, boolean skipTimestampMillis);

  List processEntries(List entries, RequestContext ctx, boolean skipTimestampMillis);

  List getEntries(Collection entryIds);

  /**
   * Gets entries by the given ids.
   */
  List getEntriesByIds(Collection entryIds);

  Map getEntryById(String id);

  Set getReferredToIds(String id);

  void populateMetadata(Table t, List<Map<String, Object>> entries);
}
