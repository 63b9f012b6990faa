// Stand-in for the Baidu location SDK: the client options; only the scan span changes what the stand-in does.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    int scanSpan = 0;

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean b) {
    }

    public void setOpenGps(boolean b) {
    }

    public void setLocationNotify(boolean b) {
    }

    public void setIsNeedLocationDescribe(boolean b) {
    }

    public void setIsNeedLocationPoiList(boolean b) {
    }

    public void setIgnoreKillProcess(boolean b) {
    }

    public void SetIgnoreCacheException(boolean b) {
    }

    public void setEnableSimulateGps(boolean b) {
    }
}
