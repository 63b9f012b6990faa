// Stand-in for the kbeanie image chooser (com.kbeanie.imagechooser): the chosen image, copied to a local file.
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String filePathOriginal;

    ChosenImage(String filePathOriginal) {
        this.filePathOriginal = filePathOriginal;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }
}
