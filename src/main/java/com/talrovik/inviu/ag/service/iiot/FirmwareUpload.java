/*
 * Mutable Firmware implementation whose codename, type and version carry @NotNull, so bean
 * validation fails when any is null, while comments may be null.
 */
package com.talrovik.inviu.ag.service.iiot;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotNull;

@AllArgsConstructor
@Data
@NoArgsConstructor
public class FirmwareUpload implements Firmware {

  @NotNull
  String codename;

  @NotNull
  String type;

  @NotNull
  Long version;

  String comments;

}
