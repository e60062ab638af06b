package com.dranotec.core;

/** STUB */
public class TextElement extends Entity {
    public TextElement(String name, Assets font) { super(name); }
    public void setText(String t) {}
    public String getText() { return ""; }
    public void setAlign(HAlign h, VAlign v) {}
}
