package com.dranotec.core.host;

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

    public abstract String encode(byte[] data);

    public abstract byte[] decode(String data);
}
