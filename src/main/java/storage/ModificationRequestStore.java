package storage;

import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;

import java.util.List;

public interface ModificationRequestStore {
  public ModificationRequest getModificationRequest(String appId);

  public List getModificationRequests(String app);
  
  /**
   * Saves the given modification request; delete removes it.
   */
  public void saveModificationRequest(ModificationRequest t);
  
  public void deleteModificationRequest(ModificationRequest t);
}
