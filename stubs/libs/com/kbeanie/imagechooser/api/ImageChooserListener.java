// Stand-in for the kbeanie image chooser (com.kbeanie.imagechooser): receives the chosen image or the error.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onImagesChosen(ChosenImages images);

    void onError(String reason);
}
