package net.minecraft;

/**
 * Stand-in for Minecraft 1.20.1's text renderer (class_327); the text host draws no glyphs.
 */
public class class_327 {
}
