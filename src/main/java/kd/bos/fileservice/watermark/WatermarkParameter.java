/*
 * Mutable holder for one watermark's settings, passed to an IWatermarkHandler. Each field has a
 * plain getter and setter with no checks, so the caller must fill it in before handing it on.
 */
package kd.bos.fileservice.watermark;

import java.awt.Color;
import java.io.InputStream;

/**
 * 水印参数：类型（WatermarkType的序号）、文字、图片、字号、颜色、旋转角度和透明度。
 */
public class WatermarkParameter {

    /**
     * Boxed, so it stays null until set, while size, rotation and alpha start at 0 and 0.0f.
     */
    private Integer type;
    private String text;
    /**
     * The setter keeps the caller's stream object itself, not a copy, so every reader shares its
     * read position.
     */
    private InputStream image;
    private int size;
    private Color color;
    private int rotation;
    private float alpha;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public InputStream getImage() {
        return image;
    }

    public void setImage(InputStream image) {
        this.image = image;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
