/*
 * A plain mutable pair of a name string and a value string.
 */
package com.wellaren.data;

public class NameValue {
    public String name;
    public String value;
}
