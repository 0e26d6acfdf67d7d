/*
 * Stand-in for the image slider library's Slide model (not served): one banner of the Slider.
 */
package ir.apend.slider.model;

public class Slide {

    private final int id;
    private final String imageUrl;
    private final int imageCorner;

    public Slide(int id, String imageUrl, int imageCorner) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.imageCorner = imageCorner;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageCorner() {
        return imageCorner;
    }
}
