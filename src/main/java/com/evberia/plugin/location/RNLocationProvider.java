/*
 * Shared start, stop and last-location calls for each backend; results arrive as events.
 */
package com.evberia.plugin.location;

public interface RNLocationProvider {
    public void startLocation();

    public void stopLocation();

    public void getLastLocation();
}
