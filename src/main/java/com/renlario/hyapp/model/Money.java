/*
 * Balance change record using the fields and getFlagValue of BaseValue.
 */
package com.renlario.hyapp.model;

public class Money extends BaseValue {
}
