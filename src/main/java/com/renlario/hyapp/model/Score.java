/*
 * Adds no fields or behavior, so a Score is simply a BaseValue under its own type.
 */
package com.renlario.hyapp.model;

public class Score extends BaseValue {

    public Score() {

    }
}
