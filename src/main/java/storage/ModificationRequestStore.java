package storage;

import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;

import java.util.List;

public interface ModificationRequestStore {
  public ModificationRequest getRequestById(String requestId);

  /**
   * The requests stored earlier for the same original document.
   */
  public List getPreviousRequests(String originalDocId);
  
  /**
   * Saves the given modification request as a new document and applies it; update rewrites a
   * stored request with its current fields.
   */
  public void save(ModificationRequest t);
  
  public void update(ModificationRequest t);
}
