/*
 * Immutable category record parsed from JSON, holding counts of its listings, child categories and
 * featured listings. The annotated fields take their values from JSON keys that differ from the
 * field names.
 */
package mn.singleton.enkuso.zar.model;

import com.google.gson.annotations.SerializedName;

public class Angilal {
    private final int id;
    private final String name;
    private final int parentId;
    @SerializedName("nb_product")
    private final int zarCount;
    @SerializedName("nb_child")
    private final int childCount;
    @SerializedName("feature_count")
    private final int featuredZarCount;

    public Angilal(int id, String name, int parentId, int zarCount, int childCount, int featuredZarCount) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.zarCount = zarCount;
        this.childCount = childCount;
        this.featuredZarCount = featuredZarCount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getParentId() {
        return parentId;
    }

    public int getZarCount() {
        return zarCount;
    }

    public int getChildCount() {
        return childCount;
    }

    public int getFeaturedZarCount() {
        return featuredZarCount;
    }

    /**
     * Returns the name, so widgets that render items through toString, such as ArrayAdapter, show
     * the category name.
     */
    @Override
    public String toString() {
        return name;
    }
}
