/*
 * Reads a configuration set's app name attachment through an AttachmentStore, leaving the lookup
 * of sets to subclasses.
 */
package storage;

import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.api.entity.NamedInputStream;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public abstract class DefaultAppConfigStore implements AppConfigStore {
  private final AttachmentStore as;

  public DefaultAppConfigStore(AttachmentStore as) {
    this.as = as;
  }

  @Override
  public NamedInputStream getAppNameStream(String appId) {
    ConfigurationSet cs = findConfigurationSet(appId);
    // Returns null when no set is found for the id or when the set has no app name attachment.
    if (cs != null && cs.getAppNameAttachment() != null) {
      return as.getAttachment(cs, cs.getAppNameAttachmentName());
    }
    return null;
  }

  @Override
  public byte[] getAppNameBytes(ConfigurationSet cs) throws IOException {
    if (cs.getAppNameAttachment() != null) {
      NamedInputStream stream = as.getAttachment(cs, cs.getAppNameAttachmentName());
      if (stream == null) {
        return null;
      }

      try {
        // Reads the whole attachment, every chunk, into memory, and closes the stream even when
        // reading fails.
        return IOUtils.toByteArray(stream);
      } finally {
        IOUtils.closeQuietly(stream);
      }
    }

    return null;
  }
}
