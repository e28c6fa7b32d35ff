package io.repro.android.message.model;

/**
 * One image of a message, with the status that ImageStore gave it.
 */
public class Panel {
    public enum ImageStatus {
        NONE,
        OK,
        FAILED
    }

    private final String imageUrl;
    private volatile ImageStatus imageStatus = ImageStatus.NONE;

    public Panel(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ImageStatus getImageStatus() {
        return imageStatus;
    }

    public void setImageStatus(ImageStatus imageStatus) {
        this.imageStatus = imageStatus;
    }
}
