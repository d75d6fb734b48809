/*
 * Serializable id-and-name pair for one recipe, with public mutable fields.
 */
package com.seltevo.tukuoroclient;

import java.io.Serializable;

public class Recipe implements Serializable {
    public String id, name;

    public Recipe(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
