package com.dranotec.core.host;

import java.util.Base64;
import java.util.Collection;

/**
 * The platform's services: opening web pages, the store's purchases and a codec.
 */
public abstract class Host {
    public abstract void openUrl(String url);

    /**
     * @return The SKUs the player owns; never null.
     */
    public abstract Collection<String> getOwnedProducts();

    /**
     * @return The store's fields for the current product.
     */
    public abstract String[] readFields();

    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public byte[] decode(String data) {
        return Base64.getDecoder().decode(data);
    }
}
