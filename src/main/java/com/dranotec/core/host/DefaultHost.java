package com.dranotec.core.host;

import com.dranotec.core.Log;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

/**
 * STAND-IN for the platform store on the desktop: there is no store here, so it owns and has
 * bought nothing (every product answers unpaid) and it has no product fields. Web pages open in
 * the system browser where there is one; otherwise the address is only logged. It has no codec:
 * encode gives an empty string and decode no bytes.
 */
public final class DefaultHost extends Host {
    @Override
    public void openUrl(String url) {
        Log.log("Opening " + url);
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception e) {
            Log.log("No browser to open " + url);
        }
    }

    @Override
    public Collection<String> getOwnedProducts() {
        return new ArrayList<String>();
    }

    @Override
    public String[] readFields() {
        return new String[0];
    }

    @Override
    public String encode(byte[] data) {
        return "";
    }

    @Override
    public byte[] decode(String data) {
        return new byte[0];
    }
}
