// Stand-in for the kbeanie image chooser (com.kbeanie.imagechooser): several chosen images. The app picks one
// image at a time, so this stand-in never hands one out; it is the listener's parameter type only.
package com.kbeanie.imagechooser.api;

public class ChosenImages {
}
