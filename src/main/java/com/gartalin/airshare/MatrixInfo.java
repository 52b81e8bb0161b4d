/*
 * Carries the scale, translation ratios, orientation and new-picture flag that a phone sends for
 * the photo being shown. load fills the fields from request headers, falling back to identity
 * values. describe prints them as Key:value lines.
 */
package com.gartalin.airshare;

/**
 * 该类记录图片播放的矩阵信息
 * 包括缩放、平移比例、方向以及是否为新图片。
 */
public class MatrixInfo {
    /**
     * The defaults are the identity transform, unscaled and untranslated, which load also uses for
     * any missing header.
     */
    public float scaleX = 1f, scaleY = 1f;
    public float transXRatio = 0.0f, transYRatio = 0.0f;
    public int orientation = 1;
    public boolean newPicture = false;

    public MatrixInfo(){
    }

    MatrixInfo(RequestHeaders headers) {
        load(headers);
    }

    @Override
    public String toString() {
        return "\n" + describe() + "\n";
    }

    /**
     * One Key:value line per field, with no newline after the last one.
     */
    String describe(){
        StringBuffer buffer = new StringBuffer(256);
        buffer.append("ScaleX:").append(scaleX).append('\n');
        buffer.append("ScaleY:").append(scaleY).append('\n');
        buffer.append("transXRatio:").append(transXRatio).append('\n');
        buffer.append("transYRatio:").append(transYRatio).append('\n');
        buffer.append("orientation:").append(orientation).append('\n');
        buffer.append("newPicture:").append(newPicture);
        return buffer.toString();
    }

    /**
     * Every field is overwritten on each call, so a header left out of a later update resets that
     * field to its default rather than keeping the old value.
     */
    void load(RequestHeaders headers) {
        scaleX = headers.getFloat("ScaleX", 1f);
        scaleY = headers.getFloat("ScaleY", 1f);
        transXRatio = headers.getFloat("transXRatio", 0.0f);
        transYRatio = headers.getFloat("transYRatio", 0.0f);
        orientation = headers.getInt("orientation", 1);
        newPicture = headers.getBoolean("newPicture", false);
    }

}
