/*
 * Detailed listing that adds a full description and extra image paths to the base record. This
 * constructor marks it not featured and gives it an empty short description.
 */
package mn.singleton.enkuso.zar.model;

public class ZarDelgerengui extends Zar {
    private final String description;
    private final String[] images;

    public ZarDelgerengui(int id, String name, String price, String image, String createdAt, String description,
                          String phone, String[] images) {
        super(id, name, price, image, false, phone, "", createdAt);

        this.description = description;
        this.images = images;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    public String[] getImages() {
        return images;
    }

    /**
     * Puts the main image first, then the extra ones: image "a" with images {"b","c"} gives
     * {"a","b","c"}. With no main image the result is empty even if extra images exist.
     */
    public String[] getAllImages() {
        String[] temp;
        if (image != null) {
            if (images != null) {
                temp = new String[1 + images.length];
                temp[0] = image;
                System.arraycopy(images, 0, temp, 1, images.length);
            } else {
                temp = new String[] {
                    image
                };
            }
        } else {
            temp = new String[] {};
        }

        return temp;
    }
}
