package unnamed;

/**
 * Adds nothing to Detector; it only forwards the image to the parent constructor.
 */
public class ExtendedDetector extends Detector {

    public ExtendedDetector(ImageSource image) {
        super(image);
    }
}
