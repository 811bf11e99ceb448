/*
 * Describes a firmware update for LorvevelFOTAControl.startDataTransfer. The type, target and both
 * image paths are fixed by the constructor. The mode and battery threshold start at defaults and
 * can be changed through setters before the settings are passed in; isBackgroundFOTA derives the
 * background flag from the mode.
 */
package com.lorvevel.sdk.api.ota;

/**
 * What a firmware update transfers and how: update type, target, image paths, mode and battery
 * threshold.
 */
public class FotaSettings {

    /**
     * Typical transfers the firmware image; SpecialUpgrade only the file system image.
     */
    public enum FotaTypeEnum {
        Typical,
        SpecialUpgrade,
    }

    /**
     * One device, or both earbuds of a pair.
     */
    public enum FotaTargetEnum {
        Single,
        Dual,
    }

    /**
     * Active applies the image as soon as it is transferred. Background waits for the user to
     * apply it. Adaptive runs like Background, with adaptive transfer on.
     */
    public enum FotaModeEnum {
        Active,
        Background,
        Adaptive,
    }

    private FotaTypeEnum fotaType;
    private FotaTargetEnum fotaTarget;
    private String leftBinFilePath;
    private String rightBinFilePath;
    /**
     * Defaults to Active, so isBackgroundFOTA is false unless setFotaMode is called.
     */
    private FotaModeEnum fotaMode = FotaModeEnum.Active;
    /**
     * 0 until setBatteryLevelThrd is called; the value is stored without a range check.
     */
    private int batteryLevelThrd = 0;
    /**
     * Nothing sets this yet; 0 means no partial flash read.
     */
    private int partialReadFlashLengthKB = 0;

    /**
     * The paths are stored as given; nothing checks that they exist or that a path is present for
     * each side of the target.
     */
    public FotaSettings(FotaTypeEnum fotaType, FotaTargetEnum fotaTarget, String leftBinFilePath, String rightBinFilePath) {
        this.fotaType = fotaType;
        this.fotaTarget = fotaTarget;
        this.leftBinFilePath = leftBinFilePath;
        this.rightBinFilePath = rightBinFilePath;
    }

    public FotaTypeEnum getFotaType() {
        return fotaType;
    }

    public FotaTargetEnum getFotaTarget() {
        return fotaTarget;
    }

    public String getLeftBinFilePath() {
        return leftBinFilePath;
    }

    public String getRightBinFilePath() {
        return rightBinFilePath;
    }

    public FotaModeEnum getFotaMode() {
        return fotaMode;
    }

    public void setFotaMode(FotaModeEnum fotaMode) {
        this.fotaMode = fotaMode;
    }

    /**
     * True for Background and Adaptive, false for Active.
     */
    public boolean isBackgroundFOTA() {
        // Worked example: Adaptive gives true through the second test, Background through the
        // first, and Active or a null mode matches neither and gives false.
        return fotaMode == FotaModeEnum.Background || fotaMode == FotaModeEnum.Adaptive;
    }

    public int getBatteryLevelThrd() {
        return batteryLevelThrd;
    }

    public void setBatteryLevelThrd(int batteryLevelThrd) {
        this.batteryLevelThrd = batteryLevelThrd;
    }

    public int getPartialReadFlashLengthKB() {
        return partialReadFlashLengthKB;
    }
}
