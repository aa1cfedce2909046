package version;

import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2.MetadataGroup;
import com.talrovik.inviu.ag.service.iiot.IoTMetadataPropertiesV2.MetadataProperty;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import app.metadata.AbstractMetadataBinding;
import app.metadata.FieldGroup;
import app.metadata.FieldGroupOwner;
import app.metadata.GroupSet;
import app.metadata.MetadataBinding;
import app.metadata.MetadataModel;
import app.metadata.MetadataProvider;
import app.metadata.MetadataSource;
import app.metadata.SimpleFieldGroup;

/**
 * The field layout of the binary device record per protocol version. A decoded ("expanded") record
 * is a map keyed by binding key, group name followed by property name ("deviceIdentifiersTimestamp",
 * "gnssLat"); the bindings of a version list which fields the record carries, in record order.
 * <p>
 * getModel() describes the record frame (identifiers, topics, timestamps); getMetadata() the
 * sensor functions carried in it (data, settings, status, alarm, event, proximity counters,
 * tracking events).
 * <p>
 * Version 1 frames carry the device identifiers only; version 2 adds the gateway identifiers, the
 * outbound protocol version in the header and the previous count of the proximity counters.
 */
public final class VersionFactory {

    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;

    private VersionFactory() {
    }

    /**
     * @param version the protocol version of the record
     * @return the field layout of that version
     * @throws IllegalArgumentException if the version is null or not known
     */
    public static MetadataProvider forVersion(Integer version) {
        if (version == null || (version != VERSION_1 && version != VERSION_2)) {
            throw new IllegalArgumentException("Unsupported protocol version " + version);
        }
        return new VersionLayout(version);
    }

    /** One field of a version's record, at its position in the record. */
    static class Field extends AbstractMetadataBinding {
        Field(int index, MetadataSource source, MetadataGroup group, MetadataProperty property) {
            super(index, source, group, property);
        }

        public int getIndex() {
            return index;
        }
    }

    /** The layout of one protocol version. */
    static class VersionLayout implements MetadataProvider, MetadataSource {

        private final int version;
        private int index;

        private final MetadataModel model;
        private final MetadataModel metadata;

        VersionLayout(int version) {
            this.version = version;
            boolean v2 = version >= VERSION_2;

            // The record frame
            Groups frame = new Groups();
            frame.identifiers = group(frame, fields(MetadataGroup.deviceIdentifiers, MetadataProperty.DSN),
                    v2 ? fields(MetadataGroup.gatewayIdentifiers, MetadataProperty.GSN) : none());
            frame.topics = group(frame, v2
                    ? fields(MetadataGroup.header, MetadataProperty.ProtocolVersion, MetadataProperty.ProtocolVersionOutbound,
                            MetadataProperty.PacketLength, MetadataProperty.SensorType, MetadataProperty.PacketID)
                    : fields(MetadataGroup.header, MetadataProperty.ProtocolVersion,
                            MetadataProperty.PacketLength, MetadataProperty.SensorType, MetadataProperty.PacketID));
            frame.timestamps = group(frame, fields(MetadataGroup.deviceIdentifiers, MetadataProperty.Timestamp),
                    v2 ? fields(MetadataGroup.gatewayIdentifiers, MetadataProperty.Timestamp) : none());
            this.model = frame;

            // The sensor functions
            Groups functions = new Groups();
            functions.data = group(functions, fields(MetadataGroup.sensors, MetadataProperty.Temperature, MetadataProperty.Humidity));
            functions.settings = group(functions, fields(MetadataGroup.device, MetadataProperty.FV, MetadataProperty.RR,
                    MetadataProperty.ECSLC, MetadataProperty.FSFS, MetadataProperty.ECSLR, MetadataProperty.ComC));
            functions.status = group(functions, fields(MetadataGroup.power, MetadataProperty.BL, MetadataProperty.EV,
                    MetadataProperty.LifeCons, MetadataProperty.BootCons),
                    fields(MetadataGroup.boot, MetadataProperty.Count, MetadataProperty.OperationTime));
            functions.alarm = group(functions, fields(MetadataGroup.error, MetadataProperty.DSize, MetadataProperty.Data,
                    MetadataProperty.EventTrigger));
            functions.event = group(functions, fields(MetadataGroup.flag, MetadataProperty.Count, MetadataProperty.Type,
                    MetadataProperty.Timestamp, MetadataProperty.Value));
            functions.proximityCounters = group(functions, v2
                    ? fields(MetadataGroup.proximityCounter, MetadataProperty.Count, MetadataProperty.PreviousCount)
                    : fields(MetadataGroup.proximityCounter, MetadataProperty.Count));
            // Status comes first: it decides whether the position fields after it are valid.
            functions.trackingEvents = group(functions, fields(MetadataGroup.gnss, MetadataProperty.Status,
                    MetadataProperty.Lat, MetadataProperty.Lon, MetadataProperty.Alt, MetadataProperty.Speed, MetadataProperty.Heading),
                    fields(MetadataGroup.power, MetadataProperty.BL));
            this.metadata = functions;
        }

        public int getVersion() {
            return version;
        }

        @Override
        public MetadataModel getModel() {
            return model;
        }

        @Override
        public MetadataModel getMetadata() {
            return metadata;
        }

        private List<MetadataBinding> fields(MetadataGroup group, MetadataProperty... properties) {
            List<MetadataBinding> list = new ArrayList<>();
            for (MetadataProperty property : Arrays.asList(properties)) {
                if (!group.getProperties().contains(property) && property != MetadataProperty.PreviousCount) {
                    throw new IllegalStateException(property + " is not a property of " + group);
                }
                list.add(new Field(index++, this, group, property));
            }
            return list;
        }

        private static List<MetadataBinding> none() {
            return new ArrayList<>();
        }

        @SafeVarargs
        private static FieldGroup group(FieldGroupOwner owner, List<MetadataBinding>... parts) {
            Queue<MetadataBinding> fields = new ArrayDeque<>();
            for (List<MetadataBinding> part : parts) {
                fields.addAll(part);
            }
            return new SimpleFieldGroup(owner, fields);
        }
    }

    /** The groups of one model; the groups a model has no fields for are empty. */
    static class Groups implements MetadataModel, GroupSet, FieldGroupOwner {

        private static final FieldGroup EMPTY = new SimpleFieldGroup(null, new ArrayDeque<>());

        FieldGroup identifiers = EMPTY, topics = EMPTY, timestamps = EMPTY;
        FieldGroup data = EMPTY, settings = EMPTY, status = EMPTY, alarm = EMPTY, event = EMPTY;
        FieldGroup proximityCounters = EMPTY, trackingEvents = EMPTY;

        @Override
        public GroupSet groups() {
            return this;
        }

        @Override
        public FieldGroup getDataGroup() {
            return data;
        }

        @Override
        public FieldGroup getSettingsGroup() {
            return settings;
        }

        @Override
        public FieldGroup getStatusGroup() {
            return status;
        }

        @Override
        public FieldGroup getAlarmGroup() {
            return alarm;
        }

        @Override
        public FieldGroup getEventGroup() {
            return event;
        }

        @Override
        public FieldGroup identifiers() {
            return identifiers;
        }

        @Override
        public FieldGroup topics() {
            return topics;
        }

        @Override
        public FieldGroup timestamps() {
            return timestamps;
        }

        @Override
        public FieldGroup proximityCounters() {
            return proximityCounters;
        }

        @Override
        public FieldGroup trackingEvents() {
            return trackingEvents;
        }
    }
}
