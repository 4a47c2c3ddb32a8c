package com.lorbezo.requirement;

/**
 * A part of an analysed artifact, such as a Java type or method
 */
public class Section extends HierarchicalElement {
}
