// Stand-in for an ad service's session object: plain, it is told when a screen is created.
package adclient;

public class AdSession {

    public void onScreenCreated() {
    }
}
