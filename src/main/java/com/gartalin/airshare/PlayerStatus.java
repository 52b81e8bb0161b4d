/*
 * Collects the player state that ShareSession sends back for a ServState query. describe writes it
 * as the Key:value reply lines.
 */
package com.gartalin.airshare;

/**
 * 此类为回复状态查询的播放器状态数据
 * 
 */
public final class PlayerStatus {

    public int scaleMode;
    public int version;
    public int volume;
    public int apkVersion;
    public int mediaType;
    public int playStatus;
    public int duration;
    public int playPosition;

    public String playFile;

    @Override
    public String toString() {
        return describe();
    }

    /**
     * Some output keys differ from the field names: apkVersion is written as AirshareApkVersion
     * and playPosition as PlayPos. PlayFile is written only when it is non-null. Each line ends in
     * '\n'.
     */
    String describe() {

        StringBuffer sb = new StringBuffer(256);
        sb.append("Version:").append(this.version).append('\n');
        sb.append("AirshareApkVersion:").append(this.apkVersion).append('\n');
        sb.append("Volume:").append(this.volume).append('\n');
        sb.append("ScaleMode:").append(this.scaleMode).append('\n');

        sb.append("MediaType:").append(this.mediaType).append('\n');
        sb.append("PlayStatus:").append(this.playStatus).append('\n');
        sb.append("PlayPos:").append(this.playPosition).append('\n');
        sb.append("Duration:").append(this.duration).append('\n');
        if (this.playFile != null) {
            sb.append("PlayFile:").append(this.playFile).append('\n');
        }

        return sb.toString();

    }
}
