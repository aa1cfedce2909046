package com.talrovik.inviu.ag.service.iiot;

import app.metadata.MetadataBinding;

/**
 * A sensor reading row: its record creation time, the decoded binary fields it takes in, and the
 * rate-window block state it was handled under.
 */
public interface SensorRecord {

    long getRecordCreationTimestamp();

    void setRecordCreationTimestamp(Object ms);

    void accept(MetadataBinding binding, Object value);

    BlockState getBlockState();

    void setBlockState(BlockState blockState);
}
