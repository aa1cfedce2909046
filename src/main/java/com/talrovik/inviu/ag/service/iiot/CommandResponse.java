/*
 * Command response with a numeric tno, an error code and a map of response values, with Lombok
 * empty and full constructors.
 */
package com.talrovik.inviu.ag.service.iiot;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CommandResponse {
  Long tno;
  Integer errorCode;
  Map<String, Object> response;
}
