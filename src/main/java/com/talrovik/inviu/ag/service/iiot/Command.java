/*
 * Command with a tno, a command name and string parameters, built through a Lombok all-fields
 * constructor.
 */
package com.talrovik.inviu.ag.service.iiot;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Map;

@Data
@AllArgsConstructor
public class Command {
  String tno;
  String command;
  Map<String, String> parameters;
}
