/*
 * Plain holder of eleven doubles, four strings and a boolean flag, with no arithmetic of its own.
 * Setters store values one field at a time, and nothing links one field to another.
 */
package com.cyvevex.dp4mobile.common.matrix;

public class TransformMatrix {
    private boolean flagged;
    private double scaleX;
    private double skewY;
    private double skewX;
    private double scaleY;
    private double translateX;
    private double weight;
    private double offset;
    private double offsetY;
    private double originX;
    private double originY;
    private double originZ;
    private String text1;
    private String text2;
    private String text3;
    private String text4;
    
    /**
     * Starts from fixed defaults: scaleX, skewX and weight are 1.0, every other double is 0.0, and
     * the flag is false. Callers that need other values set them after construction.
     */
    public TransformMatrix() {
        this.flagged = false;
        this.scaleX = 1.0;
        this.skewY = 0.0;
        this.skewX = 1.0;
        this.scaleY = 0.0;
        this.translateX = 0.0;
        this.weight = 1.0;
        this.offset = 0.0;
        this.offsetY = 0.0;
        this.originX = 0.0;
        this.originY = 0.0;
        this.originZ = 0.0;
        // Text fields default to the string "0" rather than null, so their getters return a
        // non-null value until a setter stores null.
        this.text1 = "0";
        this.text2 = "0";
        this.text3 = "0";
        this.text4 = "0";
    }
    
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
    
    public double getScaleX() {
        return this.scaleX;
    }
    
    /**
     * Like every setter here, this stores the value unchanged, with no range check, so negative,
     * NaN or infinite values are kept and returned as given.
     */
    public void setScaleX(double value) {
        this.scaleX = value;
    }
    
    public double getSkewY() {
        return this.skewY;
    }
    
    public void setSkewY(double value) {
        this.skewY = value;
    }
    
    public double getSkewX() {
        return this.skewX;
    }
    
    public void setSkewX(double value) {
        this.skewX = value;
    }
    
    public double getScaleY() {
        return this.scaleY;
    }
    
    public void setScaleY(double value) {
        this.scaleY = value;
    }
    
    public double getTranslateX() {
        return this.translateX;
    }
    
    public void setTranslateX(double value) {
        this.translateX = value;
    }
    
    public double getWeight() {
        return this.weight;
    }
    
    public void setWeight(double value) {
        this.weight = value;
    }
    
    public double getOffset() {
        return this.offset;
    }
    
    public void setOffset(double value) {
        this.offset = value;
    }
    
    public String getText1() {
        return this.text1;
    }
    
    public void setText1(String value) {
        this.text1 = value;
    }
    
    public double getOffsetY() {
        return this.offsetY;
    }
    
    public void setOffsetY(double value) {
        this.offsetY = value;
    }
    
    public String getText2() {
        return this.text2;
    }
    
    public void setText2(String value) {
        this.text2 = value;
    }
    
    public double getOriginX() {
        return this.originX;
    }
    
    public void setOriginX(double value) {
        this.originX = value;
    }
    
    public String getText3() {
        return this.text3;
    }
    
    public void setText3(String value) {
        this.text3 = value;
    }
    
    public double getOriginY() {
        return this.originY;
    }
    
    public void setOriginY(double value) {
        this.originY = value;
    }
    
    public String getText4() {
        return this.text4;
    }
    
    public void setText4(String value) {
        this.text4 = value;
    }
    
    public double getOriginZ() {
        return this.originZ;
    }
    
    public void setOriginZ(double value) {
        this.originZ = value;
    }
}
