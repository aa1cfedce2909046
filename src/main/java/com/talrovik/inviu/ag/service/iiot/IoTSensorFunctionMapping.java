package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.Map;

/**
 * Sensor reading factory bound to a mapping table and a sensor type.
 *
 *
 */
public class IoTSensorFunctionMapping implements SensorReadingFactory {

  /** Backing property, do not allow change. */
  private Table _table;

  /** Backing property, do not allow change. */
  private String _sensorType;

  /**
   * Instantiates a new sensor function mapping for a specific mapping table (Metadata column which
   * identifies a specific Sensor field composition of interpreted functions for a sensor type).
   *
   * @param table
   *          the table
   * @param sensorType
   *          the sensor type
   */
  public IoTSensorFunctionMapping(Table table, String sensorType) {
    // These fields are set only here and have no setters, so the table and sensor type stay fixed
    // for the life of this factory.
    _table = table;
    _sensorType = sensorType;
  }

  /**
   * Creates a new sensor reading action according to the mapping.
   */
  @Override
  public IotSensorData newReading(Map<String, Object> rawData, IoTInvalidDataHandler handler) throws InvalidIotSensorDataException {
    // Each reading gets a new validator bound to the caller's handler, while all validators share
    // one table.
    return new IotSensorData(rawData, newValidator(handler));
  }

  /**
   * Creates a new table row validator implementation.
   *
   * @param handler
   *          the event handler
   * @return the validator
   */
  protected IotSensorDataValidator newValidator(IoTInvalidDataHandler handler) {
    // This method is protected so subclasses can supply another validator for the same table.
    return new IotSensorDataValidatorImpl(_table, handler);
  }

  /**
   * Gets the sensor type ID mapped.
   *
   * @return the sensor type ID
   */
  public String getSensorType() {
    return _sensorType;
  }

  /**
   * Table metadata.
   *
   * @return the table
   */
  public Table getTable() {
    return _table;
  }

}
