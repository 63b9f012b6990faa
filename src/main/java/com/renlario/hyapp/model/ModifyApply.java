/*
 * Empty class that declares no fields or methods of its own.
 */
package com.renlario.hyapp.model;

public class ModifyApply {
}
