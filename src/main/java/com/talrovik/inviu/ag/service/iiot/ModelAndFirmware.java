/*
 * Pairs a device model with a firmware and renders both as one compact text key.
 */
package com.talrovik.inviu.ag.service.iiot;

/**
 * Pair of device model and firmware.
 */
public class ModelAndFirmware {
    IoTDeviceModel deviceModel;
    IoTFirmware fw;

    public ModelAndFirmware(IoTDeviceModel deviceModel, IoTFirmware fw) {
        this.deviceModel = deviceModel;
        this.fw = fw;
    }

    @Override
    public String toString() {
        // E.g. model id 7, version 2 and codename "x" give "mid:7_mver:2_fw:x"; a null model or
        // firmware throws NullPointerException.
        return new StringBuffer()
                .append("mid").append(":")
                .append(deviceModel.getModelId()).append("_")
                .append("mver").append(":")
                .append(deviceModel.getModelVersion()).append("_")
                .append("fw").append(":")
                .append(fw.getCodename())
                .toString();

    }

    public IoTDeviceModel getDeviceModel() {
        return deviceModel;
    }

    public IoTFirmware getFw() {
        return fw;
    }
}
