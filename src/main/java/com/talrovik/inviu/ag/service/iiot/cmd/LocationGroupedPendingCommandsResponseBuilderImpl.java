/*
 * Builds a TNOGroupedPendingCommands by putting each device command into a group taken from its
 * business item: facility, section or item, as chosen by the grouping model. build maps the model
 * to a grouper function and hands it to partition. partition walks the command-to-item map and
 * collects the commands under each group's name. It wraps the result with the fixed tno
 * "candidate" and the model's name as groupedBy.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.Grouping;
import com.talrovik.inviu.ag.service.iiot.IoTBusinessItem;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.IoTFacility;
import com.talrovik.inviu.ag.service.iiot.IoTItem;
import com.talrovik.inviu.ag.service.iiot.IoTSection;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import column.definition.CollectionStreams;
import lombok.Data;

/**
 * Implementation of builder for {@link PendingCommands} group by facility, section or item.
 */
@Deprecated
@Data
public class LocationGroupedPendingCommandsResponseBuilderImpl
    implements PendingCommandsResponseBuilder<TNOGroupedPendingCommands> {

  /**
   * Each grouper reads one location level from a business item, and that value serves as the group
   * key.
   */
  static Function<IoTBusinessItem, IoTFacility> groupByFacility = (IoTBusinessItem i) -> i.getFacility();
  static Function<IoTBusinessItem, IoTSection> groupBySection = (IoTBusinessItem i) -> i.getSection();
  @Deprecated
  static Function<IoTBusinessItem, IoTItem> groupByItem = (IoTBusinessItem i) -> i.getItem();

  /**
   * Set at construction and replaceable later through the Lombok setters; read again on each build
   * call.
   */
  CommandGroupingModel grouping;
  Map<IoTDeviceCommand, IoTBusinessItem> deviceToBusinessItems;

  public LocationGroupedPendingCommandsResponseBuilderImpl(CommandGroupingModel grouping,
                                                           Map<IoTDeviceCommand, IoTBusinessItem> deviceToBusinessItems) {
    this.grouping = grouping;
    this.deviceToBusinessItems = deviceToBusinessItems;
  }

  private TNOGroupedPendingCommands partition(Function<IoTBusinessItem, ? extends Grouping> grouper) {
    Map<? extends Grouping, List<IoTBusinessItem>> beforeSort = CollectionStreams.toStream(deviceToBusinessItems.values())
        .collect(Collectors.groupingBy(grouper));

    // The TreeMap compares groups only by name, so distinct groupings with equal names share one
    // list. For example, two sections both named A yield a single A entry holding the commands of
    // both. getName must not return null here.
    final TreeMap<Grouping, List<IoTDeviceCommand>> grouped = new TreeMap<>(
                                                                            (Grouping g1, Grouping g2) -> g1.getName()
                                                                                .compareTo(g2.getName()));

    Consumer<Map.Entry<IoTDeviceCommand, IoTBusinessItem>> addToGroup = (entry) -> {
      IoTBusinessItem businessItem = entry.getValue();
      IoTDeviceCommand command = entry.getKey();
      Grouping groupingAbstract = grouper.apply(businessItem);

      // Within a group, commands keep the iteration order of the input map; a group's list is
      // created when its first command is seen.
      grouped.computeIfAbsent(groupingAbstract, (key) -> new LinkedList<IoTDeviceCommand>()).add(command);
    };

    deviceToBusinessItems.entrySet().iterator().forEachRemaining(addToGroup);

    // Keys are the group names; the TreeMap has already merged equal names, so no key collides in
    // toMap.
    final Map<String, List<IoTDeviceCommand>> map = grouped.entrySet().stream()
        .collect(Collectors.toMap(e -> e.getKey().getName(), e -> e.getValue()));

    return new TNOGroupedPendingCommands("candidate", grouping.name(), map);
  }

  @Override
  public TNOGroupedPendingCommands build() {
    Function<IoTBusinessItem, ? extends Grouping> grouper = null;
    // Each grouping value selects its grouper, which is passed unchanged to partition.
    switch (grouping) {
    case Facility:
      grouper = groupByFacility;
      break;
    case Section:
      grouper = groupBySection;
      break;
    case Item:
      grouper = groupByItem;
      break;
    default:
      break;
    }
    return partition(grouper);
  }

}
