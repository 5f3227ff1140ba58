/*
 * Holds app and device descriptors as strings, all with non-null defaults, so unset values read as
 * empty rather than null. sdkVersion and platform have getters but no setters, so they keep their
 * built-in values unless the public fields are assigned directly.
 */
package so.plotline.insights.Models;

public class DeviceInfo {
    public String appVersion = "";
    /**
     * The version code is kept as a String, not a number, and defaults to "0".
     */
    public String appVersionCode = "0";
    public String androidVersion = "";
    public String sdkVersion = "4.6.3";
    public String deviceModel= "";
    public String deviceManufacturer = "";
    public String platform = "Android";

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }
}
