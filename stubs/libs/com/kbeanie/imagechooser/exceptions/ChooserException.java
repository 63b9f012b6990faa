// Stand-in for the kbeanie image chooser (com.kbeanie.imagechooser): the chooser could not be started.
package com.kbeanie.imagechooser.exceptions;

public class ChooserException extends Exception {

    public ChooserException(String message) {
        super(message);
    }
}
