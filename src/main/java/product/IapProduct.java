package product;

/**
 * a product of an app store, with its price as the store gives it: "NONE" while it is not
 * known yet, "NOT_RETRIEVABLE" when the store can't tell it
 */
public class IapProduct {

    public final String title;
    public String price;
    public final String sku;
    public final String originalJson;
    public boolean purchased;

    public IapProduct(String title, String price, String sku, boolean purchased) {
        this(title, price, sku, null, purchased);
    }

    public IapProduct(String title, String price, String sku, String originalJson, boolean purchased) {
        this.title = title;
        this.price = price;
        this.sku = sku;
        this.originalJson = originalJson;
        this.purchased = purchased;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased() {
        purchased = true;
    }

    public void setUnavailable() {
        price = "NOT_RETRIEVABLE";
    }
}
