/*
 * Immutable listing record that Gson fills from the list API and that travels between screens as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * with the featured flag carried as one byte. Display helpers turn the raw price and creation time
 * into text for the grid.
 */
package mn.singleton.enkuso.zar.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import mn.singleton.enkuso.zar.utils.TimeAgo;
import mn.singleton.enkuso.zar.utils.Tools;

public class Zar implements Parcelable {
    protected final int id;
    protected final String name;
    protected final String price;
    protected final String image;
    @SerializedName("is_featured")
    protected final Boolean isFeatured;
    protected final String phone;

    @SerializedName("desc")
    protected final String shortDescription;

    @SerializedName("created_at")
    protected final String createdAt;

    /**
     * A null featured flag is stored as false, so objects built through this constructor never
     * hold null.
     */
    public Zar(int id, String name, String price, String image, Boolean isFeatured, String phone,
               String shortDescription, String createdAt) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.image = image;

        if (isFeatured == null) {
            this.isFeatured = false;
        } else {
            this.isFeatured = isFeatured;
        }

        this.phone = phone;
        this.shortDescription = shortDescription;

        this.createdAt = createdAt;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one without the
     * other shifts every later field.
     */
    public Zar(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
        price = parcel.readString();
        image = parcel.readString();
        // Any non-zero byte reads as true, matching the 1 or 0 written out.
        isFeatured = parcel.readByte() != 0;
        phone = parcel.readString();
        shortDescription = parcel.readString();
        createdAt = parcel.readString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Only the exact string "0.00" gets the fixed label. Any other value, including "0" or "0.0",
     * goes through the price formatter.
     */
    public String getFriendlyPrice() {
        String price;

        if (this.price.equals("0.00"))
            price = "Тохиролцоно";
        else
            price = Tools.formatPrice(this.price);

        return price;
    }

    public String getImage() {
        return image;
    }

    public Boolean getIsFeatured() {
        return isFeatured != null ? isFeatured : false;
    }

    public String getPhone() {
        return phone;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getTimeAgo() {
        return TimeAgo.getTimeAgo(createdAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(price);
        parcel.writeString(image);
        // Gson-parsed objects can hold a null isFeatured; getIsFeatured writes it as false.
        parcel.writeByte((byte) (getIsFeatured() ? 1 : 0));
        parcel.writeString(phone);
        parcel.writeString(shortDescription);
        parcel.writeString(createdAt);
    }

    /**
     * Required by Parcelable so that the list extra passed to the detail screen can be rebuilt
     * into Zar objects.
     */
    public static final Parcelable.Creator<Zar> CREATOR = new Parcelable.Creator<Zar>() {
        @Override
        public Zar createFromParcel(Parcel parcel) {
            return new Zar(parcel);
        }

        @Override
        public Zar[] newArray(int size) {
            return new Zar[size];
        }
    };
}
